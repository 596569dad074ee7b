package com.selderix.i9000s.api.emv;

import android.text.TextUtils;

import com.selderix.sdk.utils.BytesUtil;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Helpers of the EMV front. Hex text comes out upper-case; hex text going in may be either case.
 */
public class Funs extends com.selderix.sdk.utils.Funs {

    private static volatile long mTimerEnd = 0;

    /**
     * Packs the first ascLen hex characters of ascIn into ascLen/2 bytes of bcdOut.
     */
    public static void AscToBcd(byte[] bcdOut, byte[] ascIn, int ascLen) {
        byte[] bcd = StrToHexByte(new String(ascIn, 0, ascLen));
        System.arraycopy(bcd, 0, bcdOut, 0, bcd.length);
    }

    public static byte[] StrToHexByte(String hex) {
        return BytesUtil.hexString2Bytes(hex);
    }

    /**
     * Hex of the first len bytes; "" when len is not positive.
     */
    public static String bytes2HexString(byte[] b, int len) {
        if (len <= 0) {
            return "";
        }
        return bytesToHexString(Arrays.copyOf(b, len));
    }

    /**
     * Value (hex) of the first element with the given tag in a hex TLV string, or "" when there is
     * none. Tags and lengths follow BER: a first tag byte with its low 5 bits set goes on while the
     * next byte has bit 8 set, and a length byte 81/82 is followed by one/two length bytes.
     */
    public static String TLV_Find(String tag, String tlvHex) {
        if (tlvHex == null) {
            return "";
        }
        byte[] tlv = StrToHexByte(tlvHex);
        int i = 0;
        while (i < tlv.length) {
            int start = i;
            if ((tlv[i++] & 0x1F) == 0x1F) {
                while (i < tlv.length && (tlv[i] & 0x80) == 0x80) {
                    i++;
                }
                i++;
            }
            String t = bytesToHexString(Arrays.copyOfRange(tlv, start, i));
            if (i >= tlv.length) {
                break;
            }
            int len = tlv[i++] & 0xFF;
            if (len > 0x80) {
                int n = len - 0x80;
                len = 0;
                while (n-- > 0 && i < tlv.length) {
                    len = (len << 8) | (tlv[i++] & 0xFF);
                }
            }
            if (i + len > tlv.length) {
                break;
            }
            if (t.equalsIgnoreCase(tag)) {
                return bytesToHexString(Arrays.copyOfRange(tlv, i, i + len));
            }
            i += len;
        }
        return "";
    }

    /**
     * One hex TLV element, tag + BER length + value; "" for a null value, so an unset tag is left
     * out. Used by the AID and CAPK builders.
     */
    static String TLV_Form(String tag, String value) {
        if (value == null) {
            return "";
        }
        int len = value.length() / 2;
        String strLen = len < 0x80 ? "" : (len <= 0xFF ? "81" : "82");
        strLen += String.format(len <= 0xFF ? "%02X" : "%04X", len);
        return tag + strLen + value;
    }

    /**
     * Hex-coded text to the text: "3030" gives "00".
     */
    public static String convertHexToString(String hex) {
        return new String(StrToHexByte(hex));
    }

    /**
     * Decimal digits to 8 hex digits (a 4-byte binary): "000000010000" gives "00002710". null or ""
     * gives "00000000".
     */
    public static String DecNumStrToHexNumStr(String dec) {
        long v = TextUtils.isEmpty(dec) ? 0 : Long.parseLong(dec);
        return String.format("%08X", v);
    }

    /**
     * Amount text in major units to minor units: "12.34" gives 1234, "5" gives 500.
     */
    public static long StrAmtToLong(String amt) {
        return new BigDecimal(amt.trim()).movePointRight(2).longValue();
    }

    /**
     * Minor units to amount text: 1234 gives "12.34".
     */
    public static String LongAmtToStrAmt(long minor) {
        return BigDecimal.valueOf(minor, 2).toPlainString();
    }

    /**
     * Big-endian value of the bytes: 08 40 gives 0x0840.
     */
    public static int BytesToInt(byte[] b) {
        int v = 0;
        for (byte x : b) {
            v = (v << 8) | (x & 0xFF);
        }
        return v;
    }

    /**
     * Four hex digits: 0x0840 gives "0840".
     */
    public static String IntToASC(int v) {
        return String.format("%04X", v);
    }

    /**
     * Index of the first pat[0..patLen) in buf[from..to), or -1.
     */
    public static int findSub(byte[] buf, int from, int to, byte[] pat, int patLen) {
        for (int i = from; i + patLen <= to; i++) {
            int k = 0;
            while (k < patLen && buf[i + k] == pat[k]) {
                k++;
            }
            if (k == patLen) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Arms the one deadline that checkTimer() reads, ms milliseconds from now.
     */
    public static void startTimer(long ms) {
        mTimerEnd = System.currentTimeMillis() + ms;
    }

    /**
     * 0 once the deadline of startTimer has passed, 1 before.
     */
    public static int checkTimer() {
        return System.currentTimeMillis() >= mTimerEnd ? 0 : 1;
    }

    public static void SleepMS(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
