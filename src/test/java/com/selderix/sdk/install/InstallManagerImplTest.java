/*
 * Checks that InstallManagerImpl reports install and uninstall outcomes through InstallApkListener
 * with a return code and text, on both the current SDK path and the API 23 path. DeviceManager's
 * static installedPackages holds the installed set, and installerUnavailable makes the installer
 * fail to start. The first test switches Build.VERSION.SDK_INT by reflection and restores it in
 * finally, because the static would otherwise leak into other tests. A missing archive and a
 * second uninstall produce failure codes. An installer that cannot start throws instead of calling
 * the listener.
 */
package com.selderix.sdk.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.device.DeviceManager;
import android.os.Build;

import com.selderix.sdk.install.listener.InstallApkListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallManagerImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both callbacks append "name code message" to one list, so the order across install and
     * uninstall calls is checked too.
     */
    final List<String> results = new ArrayList<>();
    final InstallApkListener listener = new InstallApkListener() {
        public void onInstallFinished(String packageName, int returnCode, String msg) {
            results.add(packageName + " " + returnCode + " " + msg);
        }

        public void onUnInstallFinished(String packageName, int returnCode, String msg) {
            results.add(packageName + " " + returnCode + " " + msg);
        }
    };

    @Test
    public void installAndUninstallReportCodeAndTextOnBothApiPaths() throws Exception {
        // Empties the static package set, so the uninstall outcomes depend only on this test.
        DeviceManager.installedPackages.clear();
        String apk = tmp.newFile("demo.apk").getPath();
        InstallManagerImpl installer = InstallManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        int sdk = Build.VERSION.SDK_INT;
        try {
            for (int level : new int[] {sdk, 23}) {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
                results.clear();
                installer.install(apk, listener);
                // The package name is the file name without ".apk", and a missing file gives -3.
                installer.install(tmp.getRoot() + "/missing.apk", listener);
                installer.uninstall("demo", listener);
                // The package is already gone, so the second uninstall reports -1.
                installer.uninstall("demo", listener);
                assertEquals(Arrays.asList("demo 1 Install successfully",
                        "missing -3 Install failed: the package archive file's URI is invalid",
                        "demo 1 Uninstall successfully", "demo -1 Uninstall failed"), results);
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void installerThatCannotStartThrowsToTheCaller() throws Exception {
        String apk = tmp.newFile("demo.apk").getPath();
        InstallManagerImpl installer = InstallManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        // Static, so it is reset in finally to keep other tests from seeing it.
        DeviceManager.installerUnavailable = true;
        try {
            assertThrows(IllegalStateException.class, () -> installer.install(apk, listener));
            assertThrows(IllegalStateException.class, () -> installer.uninstall("demo", listener));
        } finally {
            DeviceManager.installerUnavailable = false;
        }
    }
}
