/*
 * Stand-in for the terminal's android.device.DeviceManager (system settings, APK installer).
 * Compile-time and Robolectric use only; kept out of the library's jar, the terminal has the real one.
 *
 * Public static state a run can read, each the last value it was told:
 *   preferDataSubId, forceLockScreen, lockScreenNone (set by setLockSreenNon), language.
 * installApplication installs only a file that exists and is readable, under the package name of
 * its file name without ".apk" (e.g. /sdcard/demo.apk is "demo"), and reports
 * PackageManager.INSTALL_SUCCEEDED (1), else INSTALL_FAILED_INVALID_URI (-3). uninstallApplication
 * removes a package installed so and reports DELETE_SUCCEEDED (1), else
 * DELETE_FAILED_INTERNAL_ERROR (-1). Both answer at once, inside the call.
 *   installedPackages - the package names installed and not yet removed; a run may read or clear it.
 *   installerUnavailable - set it to have installApplication and uninstallApplication throw, as
 *       when the installer service cannot be reached.
 */
package android.device;

import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class DeviceManager {

    public static int preferDataSubId = -1;
    public static boolean forceLockScreen;
    public static boolean lockScreenNone;
    public static String language;
    public static final Set<String> installedPackages = new HashSet<>();
    public static boolean installerUnavailable;

    public DeviceManager() {
    }

    public void setPreferData(int subId) {
        preferDataSubId = subId;
    }

    public void setForceLockScreen(boolean lock) {
        forceLockScreen = lock;
    }

    public void setLockSreenNon() {
        lockScreenNone = true;
    }

    public void setlanguage(String tag) {
        language = tag;
    }

    public void installApplication(String apkPath, boolean p2, IPackageInstallObserver obs) {
        if (installerUnavailable) {
            throw new IllegalStateException("installer unavailable");
        }
        File apk = new File(apkPath);
        String packageName = apk.getName().replaceFirst("\\.apk$", "");
        int code = PackageManager.INSTALL_FAILED_INVALID_URI;
        if (apk.isFile() && apk.canRead()) {
            installedPackages.add(packageName);
            code = PackageManager.INSTALL_SUCCEEDED;
        }
        try {
            obs.packageInstalled(packageName, code);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void uninstallApplication(String pkg, boolean p2, IPackageDeleteObserver obs) {
        if (installerUnavailable) {
            throw new IllegalStateException("installer unavailable");
        }
        int code = installedPackages.remove(pkg)
                ? PackageManager.DELETE_SUCCEEDED : PackageManager.DELETE_FAILED_INTERNAL_ERROR;
        try {
            obs.packageDeleted(pkg, code);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
