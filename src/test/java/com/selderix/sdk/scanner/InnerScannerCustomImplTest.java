/*
 * Tests InnerScannerCustomImpl, which places a camera preview inside a caller's FrameLayout,
 * decodes DecoderLibrary.image, and reports success, timeout or cancel to a ScannerListener. Time
 * passes only when run advances the main looper, so preview setup, decoding and timeouts all
 * happen during those calls. The static events list and listener, and the qr and run helpers, are
 * shared with InnerScannerImplTest.
 */
package com.selderix.sdk.scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.imagealgorithmlab.barcode.camera.DecoderLibrary;
import com.selderix.sdk.scanner.listener.ScannerListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InnerScannerCustomImplTest {

    /**
     * Records callbacks as short strings in call order; being static, it is cleared in each setUp.
     */
    static final List<String> events = new ArrayList<>();
    static final ScannerListener listener = new ScannerListener() {
        public void onSuccess(String barcode) { events.add("success " + barcode); }
        public void onError(int errorCode, String errorMsg) { events.add("error " + errorCode); }
        public void onTimeout() { events.add("timeout"); }
        public void onCancel() { events.add("cancel"); }
    };

    /** The camera's picture of a QR code holding text. */
    static Bitmap qr(String text) throws Exception {
        // Renders the code black on white in a 200 by 200 ARGB bitmap with one pixel per matrix
        // cell, where pixel i comes from column i % 200 and row i / 200.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] px = new int[200 * 200];
        for (int i = 0; i < px.length; i++) {
            px[i] = m.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        }
        return Bitmap.createBitmap(px, 200, 200, Bitmap.Config.ARGB_8888);
    }

    /**
     * Advances the main looper by ms, running every task due in that time, which is how scan
     * delays and timeouts pass.
     */
    static void run(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final FrameLayout view = new FrameLayout(ctx);
    private InnerScannerCustomImpl scanner;

    @Before
    public void setUp() {
        events.clear();
        // Resets the static scanner and the DecoderLibrary switches, so an earlier test's image,
        // torch or camera state cannot reach this one.
        InnerScannerCustomImpl.mScanUtil = null;
        DecoderLibrary.image = null;
        DecoderLibrary.torch = false;
        DecoderLibrary.cameraUnavailable = false;
        scanner = InnerScannerCustomImpl.getInstance(ctx);
    }

    @Test
    public void previewGoesIntoTheViewAndReportsTheCode() throws Exception {
        scanner.startScan(ctx, view, new Bundle(), listener);
        // After 300 ms the preview is the view's only child, and the torch can be switched on.
        run(300);
        assertEquals(1, view.getChildCount());
        scanner.switchFlash(true);
        assertTrue(DecoderLibrary.torch);

        // The QR image arrives only now, so the next 300 ms decode it, report success, remove the
        // preview and turn the torch off.
        DecoderLibrary.image = qr("HELLO-123");
        run(300);
        assertEquals(Arrays.asList("success HELLO-123"), events);
        assertEquals(0, view.getChildCount());
        assertFalse(DecoderLibrary.torch);
    }

    @Test
    public void disabledSymbologyTimesOutAndStopEmptiesTheView() throws Exception {
        DecoderLibrary.image = qr("HELLO-123");
        Bundle b = new Bundle();
        b.putInt("timeOut", 1);
        // With QR disabled, the code in the image is never reported, so the one-second timeout
        // fires within the 1.5 s run and the preview is removed.
        b.putStringArray("codeType_disable", new String[]{"QR CODE"});
        scanner.startScan(ctx, view, b, listener);
        run(1500);
        assertEquals(0, view.getChildCount());

        b = new Bundle();
        // With cameraId 0, switchFlash(true) leaves the torch off.
        b.putInt("cameraId", 0);
        b.putStringArray("codeType_disable", new String[]{"QR CODE"});
        scanner.startScan(ctx, view, b, listener);
        run(300);
        scanner.switchFlash(true);
        assertFalse(DecoderLibrary.torch);
        scanner.stopScan();
        // The looper is run before the check so that work started by stopScan finishes and cancel
        // is reported.
        run(0);
        assertEquals(0, view.getChildCount());
        assertEquals(Arrays.asList("timeout", "cancel"), events);
    }

    @Test
    public void unavailableCameraEndsInTimeout() throws Exception {
        // Even with no camera, the scan still ends in a timeout with no preview left in the view.
        DecoderLibrary.cameraUnavailable = true;
        Bundle b = new Bundle();
        b.putInt("timeOut", 1);
        scanner.startScan(ctx, view, b, listener);
        run(1500);
        assertEquals(0, view.getChildCount());
        assertEquals(Arrays.asList("timeout"), events);
    }
}
