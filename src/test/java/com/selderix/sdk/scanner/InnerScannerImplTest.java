/*
 * Tests InnerScannerImpl, which shows a capture dialog, scans DecoderLibrary.image and reports
 * through the listener shared with InnerScannerCustomImplTest. start calls startScan, runs the
 * looper once so the dialog appears, and returns Robolectric's latest dialog. The tests cover the
 * bundle's title and prompts, showing one CaptureDialog twice, timeout, cancel through the exit
 * button or stopScan, calls with a null bundle or listener, and an unavailable camera.
 */
package com.selderix.sdk.scanner;

import static com.selderix.sdk.scanner.InnerScannerCustomImplTest.events;
import static com.selderix.sdk.scanner.InnerScannerCustomImplTest.listener;
import static com.selderix.sdk.scanner.InnerScannerCustomImplTest.qr;
import static com.selderix.sdk.scanner.InnerScannerCustomImplTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.dallafen.client.CaptureDialog;
import com.imagealgorithmlab.barcode.camera.DecoderLibrary;
import com.selderix.urovosdklibs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InnerScannerImplTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private InnerScannerImpl scanner;

    @Before
    public void setUp() throws Exception {
        events.clear();
        // Clears the static scanner and preloads a readable QR image, so each dialog can decode as
        // soon as it scans.
        InnerScannerImpl.mInnerScanner = null;
        DecoderLibrary.image = qr("HELLO-123");
        DecoderLibrary.cameraUnavailable = false;
        scanner = InnerScannerImpl.getInstance(ctx);
    }

    private Dialog start(Bundle bundle, long timeoutSec) throws Exception {
        scanner.startScan(ctx, bundle, 1, timeoutSec, listener);
        run(0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void dialogShowsPromptsAndReportsTheCode() throws Exception {
        Bundle b = new Bundle();
        b.putString("title", "Scan");
        b.putString("upPromptString", "Align the code");
        b.putString("downPromptString", "Wait..");
        Dialog d = start(b, 5);
        assertTrue(d.isShowing());
        // The title, upPromptString and downPromptString entries fill the title, upper and lower
        // text views.
        assertEquals("Scan", ((TextView) d.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("Align the code", ((TextView) d.findViewById(R.id.up_tv)).getText().toString());
        assertEquals("Wait..", ((TextView) d.findViewById(R.id.down_tv)).getText().toString());
        // Within 500 ms the code is decoded and reported once, and the dialog dismisses itself.
        run(500);
        assertEquals(Arrays.asList("success HELLO-123"), events);
        assertFalse(d.isShowing());
    }

    @Test
    public void dialogShownAgainScansAgain() throws Exception {
        List<String> got = new ArrayList<>();
        // The callback gets 0 and the text on success; each show of the same dialog scans again,
        // so two shows give two results.
        CaptureDialog d = new CaptureDialog(ctx, (error, result) -> got.add(error + " " + result), new Bundle());
        for (int i = 0; i < 2; i++) {
            d.show();
            run(500);
            d.dismiss();
        }
        assertEquals(Arrays.asList("0 HELLO-123", "0 HELLO-123"), got);
    }

    @Test
    public void disabledSymbologyTimesOutAndExitOrStopCancel() throws Exception {
        Bundle b = new Bundle();
        // With QR and USPS disabled, the image is never accepted, so only the one-second timeout
        // ends the scan.
        b.putStringArray("codeType_disable", new String[]{"QR CODE", "USPS"});
        Dialog d = start(b, 1);
        run(1500);
        assertFalse(d.isShowing());

        d = start(new Bundle(), 5);
        // The exit button closes the dialog at once and reports cancel.
        d.findViewById(R.id.scan_exit).performClick();
        assertFalse(d.isShowing());

        d = start(new Bundle(), 5);
        // stopScan needs a looper run before the dialog is gone, and it also reports cancel.
        scanner.stopScan();
        run(0);
        assertFalse(d.isShowing());

        // A null bundle or a null listener starts no scan: no new dialog appears and no event is
        // added.
        scanner.startScan(ctx, null, 1, 5, listener);
        scanner.startScan(ctx, new Bundle(), 1, 5, null);
        run(500);
        assertSame(d, ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("timeout", "cancel", "cancel"), events);
    }

    @Test
    public void unavailableCameraShowsTheDialogUntilTimeout() throws Exception {
        // With no camera, the dialog still opens and stays until the timeout closes it.
        DecoderLibrary.cameraUnavailable = true;
        Dialog d = start(new Bundle(), 1);
        assertTrue(d.isShowing());
        run(1500);
        assertFalse(d.isShowing());
        assertEquals(Arrays.asList("timeout"), events);
    }
}
