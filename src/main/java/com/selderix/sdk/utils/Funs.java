package com.selderix.sdk.utils;

public class Funs {

    /**
     * Hex text, two upper-case characters per byte. A null array gives "".
     */
    public static String bytesToHexString(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte v : b) {
            sb.append(String.format("%02X", v & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 0 when the first len bytes of a and b are equal, otherwise 1.
     */
    public static int comparabytes(byte[] a, byte[] b, int len) {
        for (int i = 0; i < len; i++) {
            if (a[i] != b[i]) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Expands ascLen/2 bytes of bcd into ascLen upper-case hex digits, high nibble first.
     */
    public static void BcdToAsc(byte[] asc, byte[] bcd, int ascLen) {
        byte[] hex = bytesToHexString(bcd).getBytes();
        System.arraycopy(hex, 0, asc, 0, ascLen);
    }
}
