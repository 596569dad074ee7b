/*
 * Starts APK installs and removals through one of two platform backends chosen by SDK level. Each
 * outcome reaches an InstallApkListener from the backend's completion callback, not through a
 * return value. On API 23 and below each call builds a new ApplicationManager, starts the
 * operation and then attaches an OnFinishObserver. Above API 23 it builds a DeviceManager and
 * hands a binder observer stub over with the request. If a listener call throws, the listener is
 * called again with code -1000 and the exception text, and exceptions raised while starting an
 * operation are printed and rethrown to the caller.
 */
package com.selderix.sdk.install;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.device.DeviceManager;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.udroid.content.pm.ApplicationManager;
import com.udroid.content.pm.OnFinishObserver;
import com.selderix.file.logfile;
import com.selderix.sdk.install.listener.InstallApkListener;
import com.selderix.sdk.install.utils.InstallAppCodeConstant;

/**
 * Installs and removes APKs, choosing the backend by SDK level: ApplicationManager up to API 23,
 * DeviceManager above it. Results reach the InstallApkListener through callbacks, not through the
 * return value; a call that cannot be started throws.
 */
public class InstallManagerImpl {

    private static final String TAG = InstallManagerImpl.class.getSimpleName();
    /**
     * Shared instance that getInstance creates on its first call only, so any context passed to
     * getInstance after that is ignored.
     */
    public static InstallManagerImpl mSystemManager = null;
    /**
     * Static, so every construction overwrites the context that all instances use; only the
     * ApplicationManager branches read it.
     */
    private static Context mContext;
    /**
     * Set and used only by the API 23 and below branches; the newer branch works through a local
     * DeviceManager instead.
     */
    ApplicationManager am;

    public static InstallManagerImpl getInstance(Context context) {
        if (mSystemManager == null) {
            mSystemManager = new InstallManagerImpl(context);
        }
        return mSystemManager;
    }

    public InstallManagerImpl(Context context) {
        this.mContext = context;
    }


    /**
     * @param apkPath  full path of the apk file.
     * @param observer callback interface for the install result.
     * @throws Exception
     */
    public void install(String apkPath, final InstallApkListener observer) throws Exception {
        logfile.printLog(TAG + "===install, apkPath: " + apkPath + "");
        try {
            // The bound is inclusive: an API 23 device takes the ApplicationManager branch, and
            // API 24 and later take DeviceManager.
            boolean isAndVer6 = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
            if (isAndVer6) {
                // A new one for each call: the manager has a single observer, so a shared one would
                // hand a result still pending to the next call's observer.
                am = new ApplicationManager(mContext);
                am.installPackage(mContext, apkPath, 2);
                am.setOnInstalledPackaged(new OnFinishObserver() {
                    @Override
                    public void packageInstalled(String packageName, int returnCode) {
                        logfile.printLog(TAG + "===packageInstalled, packageName：" + packageName + ", returnCode: " + returnCode);
                        try {
                            // The listener gets the raw return code together with the text that
                            // InstallAppCodeConstant maps it to.
                            observer.onInstallFinished(packageName, returnCode, InstallAppCodeConstant.returnRspMsg(returnCode));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "packageInstalled：" + e.getMessage());
                            // Reached only when the first listener call throws, so the listener
                            // then sees a second result for the same package, carrying -1000 and
                            // the exception text.
                            observer.onInstallFinished(packageName, -1000, "Install Failed:" + e.getMessage());
                        }
                    }

                    // An install reports only through packageInstalled; a delete event arriving
                    // here is logged and not passed to the listener.
                    @Override
                    public void packageDeleted(String packageName, int returnCode) {
                        logfile.printLog(TAG + "===packageDeleted, packageName: " + packageName + ", returnCode: " + returnCode);
                    }
                });
            } else {
                DeviceManager dm = new DeviceManager();
                // Here the observer goes out with the request itself, so unlike the older branch
                // nothing is attached after the call.
                dm.installApplication(apkPath, false, new IPackageInstallObserver.Stub() {
                    @Override
                    public void packageInstalled(String packageName, int returnCode)
                            throws RemoteException {
                        logfile.printLog(TAG + "===packageInstalled, packageName：" + packageName + ", returnCode: " + returnCode);
                        try {
                            observer.onInstallFinished(packageName, returnCode, InstallAppCodeConstant.returnRspMsg(returnCode));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "packageInstalled：" + e.getMessage());
                            observer.onInstallFinished(packageName, -1000, "Install failed:" + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing makes start-up failures visible to the caller, while results, including
            // failed ones, arrive only through the listener.
            throw e;
        }
    }

    /**
     * @param packageName apk full name.
     * @param observer    postCallback interface for uninstall application.
     * @throws Exception
     */
    public void uninstall(String packageName, final InstallApkListener observer) throws Exception {
        logfile.printLog(TAG + "===uninstall, packageName: " + packageName);
        try {

            // Same SDK split as install: API 23 and below use ApplicationManager, later levels use
            // DeviceManager.
            boolean isAndVer6 = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
            if (isAndVer6) {
                am = new ApplicationManager(mContext);
                am.deletePackage(packageName, 1);
                am.setOnInstalledPackaged(new OnFinishObserver() {

                    // A delete reports only through packageDeleted; an install event here is only
                    // logged.
                    @Override
                    public void packageInstalled(final String packageName, int returnCode) {
                        logfile.printLog(TAG + "===packageInstalled, packageName：" + packageName + ", returnCode: " + returnCode);
                    }

                    @Override
                    public void packageDeleted(final String packageName, final int returnCode) {
                        logfile.printLog(TAG + "===packageDeleted, packageName: " + packageName + ", returnCode: " + returnCode);
                        try {
                            // Only DELETE_SUCCEEDED gets the success text; any other code is
                            // passed through unchanged with "Uninstall failed".
                            observer.onUnInstallFinished(packageName, returnCode, returnCode == PackageManager.DELETE_SUCCEEDED ? "Uninstall successfully" : "Uninstall failed");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "packageInstalled：" + e.getMessage());
                            observer.onUnInstallFinished(packageName, -1000, "Uninstall Failed:" + e.getMessage());
                        }
                    }
                });
            } else {
                DeviceManager dm = new DeviceManager();
                // The delete observer travels with the request, as in the newer install branch.
                dm.uninstallApplication(packageName, false, new IPackageDeleteObserver.Stub() {
                    @Override
                    public void packageDeleted(final String packageName, final int returnCode)
                            throws RemoteException {
                        logfile.printLog(TAG + "===packageDeleted, packageName: " + packageName + ", returnCode: " + returnCode);
                        try {
                            observer.onUnInstallFinished(packageName, returnCode, returnCode == PackageManager.DELETE_SUCCEEDED ? "Uninstall successfully" : "Uninstall failed");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "packageInstalled：" + e.getMessage());
                            observer.onUnInstallFinished(packageName, -1000, "Uninlstall failed:" + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // As in install, a failure to start the removal reaches the caller, and the removal
            // result reaches only the listener.
            throw e;
        }
    }
}
