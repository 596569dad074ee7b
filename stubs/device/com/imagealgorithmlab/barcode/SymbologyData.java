/*
 * Stand-in for the barcode decoder's com.imagealgorithmlab.barcode.SymbologyData (one decoded
 * barcode). Compile-time and Robolectric use only; kept out of the library's jar, the terminal has
 * the real one. No public static members.
 */
package com.imagealgorithmlab.barcode;

public class SymbologyData {

    private final byte[] mBytes;

    SymbologyData(byte[] bytes) {
        mBytes = bytes;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public int getByteCount() {
        return mBytes.length;
    }
}
