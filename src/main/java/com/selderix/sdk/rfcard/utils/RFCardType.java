package com.selderix.sdk.rfcard.utils;

/**
 * Tells the card's kind from its select answer (SAK), as ISO 14443-3 names the values.
 */
public class RFCardType {

    /**
     * 0x08 S50, 0x18 S70, 0x28 S50 with CPU, 0x38 S70 with CPU, 0x20 a type A CPU card (PRO);
     * any other card is taken as a CPU card.
     */
    public static int getCardType(byte sak, byte atqa0, byte atqa1, byte cardType) {
        switch (sak & 0xFF) {
            case 0x08:
                return Constant.CardType.S50_CARD;
            case 0x18:
                return Constant.CardType.S70_CARD;
            case 0x28:
                return Constant.CardType.S50_PRO_CARD;
            case 0x38:
                return Constant.CardType.S70_PRO_CARD;
            case 0x20:
                return Constant.CardType.PRO_CARD;
            default:
                return Constant.CardType.CPU_CARD;
        }
    }
}
