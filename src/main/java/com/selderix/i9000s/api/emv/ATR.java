package com.selderix.i9000s.api.emv;

/**
 * Checks the answer to reset of a contact card.
 */
public class ATR {

    public ATR() {
    }

    /**
     * 0 when the ATR is well formed: TS is 3B (direct) or 3F (inverse), the interface bytes, the
     * historical bytes and, when a protocol other than T=0 is offered, the TCK make up exactly
     * atrLen bytes, and the XOR of T0 to TCK is 0. -1 otherwise.
     */
    public int checkATR(byte[] atr, int atrLen) {
        if (atrLen < 2 || atrLen > atr.length || (atr[0] != 0x3B && atr[0] != 0x3F)) {
            return -1;
        }
        int y = atr[1] & 0xF0;
        int pos = 2;
        boolean tck = false;
        while (y != 0) {
            int td = -1;
            for (int bit = 0x10; bit <= 0x80; bit <<= 1) {
                if ((y & bit) != 0) {
                    if (pos >= atrLen) {
                        return -1;
                    }
                    if (bit == 0x80) {
                        td = atr[pos] & 0xFF;
                    }
                    pos++;
                }
            }
            if (td < 0) {
                break;
            }
            if ((td & 0x0F) != 0) {
                tck = true;
            }
            y = td & 0xF0;
        }
        pos += atr[1] & 0x0F;
        if (tck) {
            pos++;
        }
        if (pos != atrLen) {
            return -1;
        }
        if (tck) {
            int x = 0;
            for (int i = 1; i < atrLen; i++) {
                x ^= atr[i];
            }
            if (x != 0) {
                return -1;
            }
        }
        return 0;
    }
}
