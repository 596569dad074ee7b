/*
 * Stand-in for the terminal's com.udroid.content.pm.ApplicationManager, the APK installer up to
 * API 23. Compile-time and Robolectric use only; kept out of the library's jar, the terminal has
 * the real one.
 *
 * It installs and removes through DeviceManager's stand-in (same rules, same
 * DeviceManager.installedPackages). As on the terminal the result comes later: it is handed to the
 * observer when setOnInstalledPackaged is called, which callers do after installPackage or
 * deletePackage. No static state of its own.
 */
package com.udroid.content.pm;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.device.DeviceManager;

public class ApplicationManager {

    private OnFinishObserver mObserver;
    private Runnable mPending;

    public ApplicationManager(Context ctx) {
    }

    public void installPackage(Context ctx, String apkPath, int flags) {
        new DeviceManager().installApplication(apkPath, false, new IPackageInstallObserver.Stub() {
            @Override
            public void packageInstalled(String packageName, int returnCode) {
                mPending = () -> mObserver.packageInstalled(packageName, returnCode);
            }
        });
    }

    public void deletePackage(String pkg, int flags) {
        new DeviceManager().uninstallApplication(pkg, false, new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String packageName, int returnCode) {
                mPending = () -> mObserver.packageDeleted(packageName, returnCode);
            }
        });
    }

    public void setOnInstalledPackaged(OnFinishObserver obs) {
        mObserver = obs;
        if (mPending != null) {
            Runnable pending = mPending;
            mPending = null;
            pending.run();
        }
    }
}
