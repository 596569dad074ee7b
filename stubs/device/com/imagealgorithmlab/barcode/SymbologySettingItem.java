/*
 * Stand-in for the barcode decoder's com.imagealgorithmlab.barcode.SymbologySettingItem
 * (one symbology the decoder knows). Compile-time and Robolectric use only; kept out of the
 * library's jar, the terminal has the real one. No public static members.
 */
package com.imagealgorithmlab.barcode;

public class SymbologySettingItem {

    private final String mName;

    SymbologySettingItem(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
