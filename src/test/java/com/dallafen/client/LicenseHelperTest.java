package com.dallafen.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.device.KeyMaster;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LicenseHelperTest {

    @Test
    public void licenceFileIsStoredSyncedAndRestored() throws Exception {
        KeyMaster.store = new byte[0];
        KeyMaster.writeCount = 0;
        File file = new File(LicenseHelper.filePath);
        file.getParentFile().mkdirs();
        byte[] licence = {0x4c, 0x00, (byte) 0xff, 0x03, 0x02, 0x7e};
        Files.write(file.toPath(), licence);
        assertTrue(LicenseHelper.checkFileExists());
        assertTrue(LicenseHelper.updateLicenseToCAStrore());
        LicenseHelper.syncLicenseStrore();
        assertEquals(1, KeyMaster.writeCount);

        assertTrue(file.delete());
        assertFalse(LicenseHelper.checkFileExists());
        assertTrue(LicenseHelper.updateLicensFromCAStrore());
        assertArrayEquals(licence, Files.readAllBytes(file.toPath()));

        byte[] renewed = "renewed licence".getBytes("US-ASCII");
        Files.write(file.toPath(), renewed);
        LicenseHelper.syncLicenseStrore();
        assertEquals(2, KeyMaster.writeCount);
        file.delete();
        assertTrue(LicenseHelper.updateLicensFromCAStrore());
        assertArrayEquals(renewed, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void networkIsAvailableOnlyWithAnActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(LicenseHelper.isNetworkAvailable(context));
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(LicenseHelper.isNetworkAvailable(context));
    }
}
