package com.selderix.i9000s.api.emv;

import android.util.Log;

/**
 * Log output of the EMV front. EmvApi.LogOutEnable switches it together with the kernels' own logs.
 */
public class LOG {
    public static boolean isLogEnable = true;

    public static void d(String tag, String msg) {
        if (isLogEnable) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isLogEnable) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isLogEnable) {
            Log.e(tag, msg);
        }
    }
}
