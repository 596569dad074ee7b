/*
 * Forwards device settings (preferred data subscription, forced lock screen, unlocking, system
 * language) to the platform class android.device.DeviceManager through reflection. Each method
 * loads that class by name, makes a fresh instance with its no-argument constructor, looks up one
 * method and invokes it. Any exception, such as the class or method being absent on the device, is
 * printed and swallowed, so callers get neither a result nor an error.
 */
package com.selderix.sdk.system;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.Locale;

public class SystemProviderImpl {

    private final static String TAG = SystemProviderImpl.class.getSimpleName();
    public static SystemProviderImpl mSytemProvider = null;
    public Context mContext = null;

    /**
     * Lazily creates one shared instance with the first context passed; later calls return it and
     * ignore their argument, and the check is not synchronized.
     */
    public static SystemProviderImpl getInstance(Context context) {
        if (mSytemProvider == null) {
            mSytemProvider = new SystemProviderImpl(context);
        }
        return mSytemProvider;
    }

    public SystemProviderImpl(Context context) {
        this.mContext = context;
    }


    public void setDefaultDataSubId(int subId) {
        try {
            Class mDeviceManagerClazz = Class.forName("android.device.DeviceManager");
            Object mDeviceManager = mDeviceManagerClazz.newInstance();
            Method mpreferDataMethod = mDeviceManagerClazz.getMethod("setPreferData", new Class[]{int.class});
            mpreferDataMethod.invoke(mDeviceManager, subId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 设置锁屏
    public void setForceLockScreen(boolean lock) {
        try {
            Class mDeviceManagerClazz = Class.forName("android.device.DeviceManager");
            Object mDeviceManager = mDeviceManagerClazz.newInstance();
            Method setForceLockScreen = mDeviceManagerClazz.getMethod("setForceLockScreen", new Class[]{boolean.class});
            setForceLockScreen.invoke(mDeviceManager, lock);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取消锁屏
    public void setLockScreenNon() {
        try {
            Class mDeviceManagerClazz = Class.forName("android.device.DeviceManager");
            Object mDeviceManager = mDeviceManagerClazz.newInstance();
            // The method is looked up by the exact string "setLockSreenNon" with no parameters, so
            // this spelling must match the platform method or the lookup throws and is swallowed.
            Method setLockSreenNon = mDeviceManagerClazz.getMethod("setLockSreenNon");
            setLockSreenNon.invoke(mDeviceManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 设置语言
    public void setLanguage(Locale locale) {
        Class mDeviceManagerClazz = null;
        try {
            String mCountry = locale.getCountry();
            String mLanguage = locale.getLanguage();// zh
            mDeviceManagerClazz = Class.forName("android.device.DeviceManager");
            Object mDeviceManager = mDeviceManagerClazz.newInstance();
            Method setlanguage = mDeviceManagerClazz.getMethod("setlanguage", new Class[]{String.class});
            // Joins language and country with a hyphen, e.g. Locale("zh","CN") gives "zh-CN"; a
            // null locale throws inside the try and is swallowed.
            setlanguage.invoke(mDeviceManager, mLanguage + "-" + mCountry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
