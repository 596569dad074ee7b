/*
 * Sounds the device beeper through SEManager.setBeeper. startBeep and stopBeep use the SEManager
 * created by getInstance, while beeperSet reaches the same method by reflection on a fresh
 * SEManager made for each call.
 */
package com.selderix.sdk.beeper;

import android.device.SEManager;
import android.util.Log;

import com.selderix.file.logfile;

import java.lang.reflect.Method;

public class BeeperImpl {

    private final static String TAG = BeeperImpl.class.getSimpleName();
    public static BeeperImpl mBeeper = null;
    public static SEManager mSeManager = null;

    /**
     * Creates the instance and mSeManager on first use; startBeep and stopBeep dereference
     * mSeManager, so getInstance must have run before they are called.
     */
    public static BeeperImpl getInstance() {
        if (mBeeper == null) {
            mBeeper = new BeeperImpl();
        }

        if (mSeManager == null) {
            mSeManager = new SEManager();
        }

        return mBeeper;
    }

    public void startBeep(int cnts,int msecTime) {
        Log.d(TAG, "startBeep ================= " + "cnts：" + cnts + ", msecTime : " + msecTime);
        mSeManager.setBeeper(cnts, 0xFF, msecTime);
        logfile.printLog("startBeep ================= end");
    }

    public void stopBeep() {
        Log.d(TAG, "stopBeep ================= ");
        // Passes zero for all three setBeeper arguments, where startBeep passes cnts, 0xFF and
        // msecTime.
        mSeManager.setBeeper(0, 0, 0);
    }

    /**
     * Requests one beep lasting timeOut; any failure to find, create or invoke SEManager is
     * printed and swallowed, so the caller gets no error.
     */
    public void beeperSet(int timeOut) {
        try {
            Class seManagerClass = Class.forName("android.device.SEManager");
            Object seManager = seManagerClass.newInstance();
            Method setBeeper = seManagerClass.getMethod("setBeeper", int.class, int.class, int.class);
            setBeeper.invoke(seManager, 1, 0xFF, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
