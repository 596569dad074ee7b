/*
 * Groups the card reader's constants into nested interfaces: driver name strings, card type codes
 * 0 to 5, key selectors A and B, and error codes.
 */
package com.selderix.sdk.rfcard.utils;

public interface Constant {
    interface CardDriver {
        String S50 = "S50";
        String S70 = "S70";
        String CPU = "CPU";
        String PRO = "PRO";
    }
    interface CardType {
    	int S50_CARD = 0;
    	int S70_CARD = 1;
    	int PRO_CARD = 2;
    	int S50_PRO_CARD = 3;
    	int S70_PRO_CARD = 4;
    	int CPU_CARD = 5;
    }
    interface KeyType {
    	int KEY_A = 0x00; /**<  - KEY A */
    	int KEY_B = 0x01; /**<  - KEY B */
    }
    /**
     * Each hardware code is ORed with zero, so its value equals the number in its comment. The
     * block from 0xff00 upward lies outside that range, so the two groups never share a value.
     */
    interface ErrorCode {
        int ERROR_TRANSERR = (0x0000 | 0X00A2);      /**< 0X00A2 - ROC通讯中的其他错误 */
        int ERROR_PROTERR = (0x0000 | 0X00A3);       /**< 0X00A3 - 协议错误 */
        int ERROR_MULTIERR = (0x0000 | 0X00A4);      /**< 0X00A4 - 卡数量超出    */
        int ERROR_CARDTIMEOUT = (0x0000 | 0X00A7);   /**< 0X00A7 - 达到定义的天线启动后无操作/中止的限制 */
        int ERROR_CARDNOACT = (0x0000 | 0X00B3);     /**< 0X00B3 - MIFARE卡激活失败、天线上没有卡   */

        int ERROR_INVALID_CALL = 0xff00;
        int ERROR_MCSERVICE_CRASH = 0xff01;
        int ERROR_REQUEST_EXCEPTION = 0xff02;
    }
}
