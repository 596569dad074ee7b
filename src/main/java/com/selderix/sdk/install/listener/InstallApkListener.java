package com.selderix.sdk.install.listener;

/**
 * Result of InstallManagerImpl.install and uninstall. returnCode 1 is success; -1000 means the
 * first call to this listener threw.
 */
public interface InstallApkListener {

    void onInstallFinished(String packageName, int returnCode, String msg);

    void onUnInstallFinished(String packageName, int returnCode, String msg);
}
