/*
 * Stand-in for the barcode decoder's com.imagealgorithmlab.barcode.DecodeEngine (the decoding
 * engine and its symbology switches). Compile-time and Robolectric use only; kept out of the
 * library's jar, the terminal has the real one.
 * It decodes with zxing core. The symbologies it knows carry the names of
 * com.selderix.sdk.scanner.utils.Constant.CodeType that zxing can read; other names are ignored.
 *
 * Public static state a run can read:
 *   switchedOff - the names of the symbologies switched off now.
 * decode(Bitmap) is what DecoderLibrary calls for each camera frame.
 */
package com.imagealgorithmlab.barcode;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DecodeEngine {

    public static final Set<String> switchedOff = new HashSet<>();

    private static final Map<String, BarcodeFormat[]> FORMATS = new LinkedHashMap<>();

    static {
        FORMATS.put("UPC", new BarcodeFormat[]{BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.EAN_8, BarcodeFormat.EAN_13});
        FORMATS.put("C39", new BarcodeFormat[]{BarcodeFormat.CODE_39});
        FORMATS.put("C128", new BarcodeFormat[]{BarcodeFormat.CODE_128});
        FORMATS.put("I25", new BarcodeFormat[]{BarcodeFormat.ITF});
        FORMATS.put("C93", new BarcodeFormat[]{BarcodeFormat.CODE_93});
        FORMATS.put("GS1 DATABAR", new BarcodeFormat[]{BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED});
        FORMATS.put("PDF417", new BarcodeFormat[]{BarcodeFormat.PDF_417});
        FORMATS.put("MAXICODE", new BarcodeFormat[]{BarcodeFormat.MAXICODE});
        FORMATS.put("QR CODE", new BarcodeFormat[]{BarcodeFormat.QR_CODE});
        FORMATS.put("DATA MATRIX", new BarcodeFormat[]{BarcodeFormat.DATA_MATRIX});
        FORMATS.put("AZTEC", new BarcodeFormat[]{BarcodeFormat.AZTEC});
    }

    public static void init(Context context, String licenseKey) {
    }

    public static SymbologySettingItem[] GetCodeTypeList() {
        SymbologySettingItem[] items = new SymbologySettingItem[FORMATS.size()];
        int i = 0;
        for (String name : FORMATS.keySet()) {
            items[i++] = new SymbologySettingItem(name);
        }
        return items;
    }

    public static void setCodeTypeOnAndOff(String name, int on) {
        if (!FORMATS.containsKey(name)) {
            return;
        }
        if (on == 1) {
            switchedOff.remove(name);
        } else {
            switchedOff.add(name);
        }
    }

    /** Decodes one frame with the symbologies switched on; null when no code is read. */
    public static SymbologyData decode(Bitmap frame) {
        Set<BarcodeFormat> on = EnumSet.noneOf(BarcodeFormat.class);
        for (Map.Entry<String, BarcodeFormat[]> e : FORMATS.entrySet()) {
            if (!switchedOff.contains(e.getKey())) {
                on.addAll(Arrays.asList(e.getValue()));
            }
        }
        if (frame == null || on.isEmpty()) {
            return null;
        }
        int w = frame.getWidth(), h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, on);
        try {
            String text = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints).getText();
            return new SymbologyData(text.getBytes(StandardCharsets.UTF_8));
        } catch (ReaderException e) {
            return null;
        }
    }
}
