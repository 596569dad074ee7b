package com.selderix.file;

import android.util.Log;

/**
 * The SDK's log writer. Every message already carries its tag prefix, so one tag serves all.
 */
public class logfile {
    private static final String TAG = "SELDERIX_printLog";

    public static synchronized void printLog(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Masks a card number for the log: the first six and the last four digits stay.
     */
    public static String getPan(String pan) {
        if (pan.length() <= 10) {
            return pan;
        }
        StringBuilder sb = new StringBuilder(pan.substring(0, 6));
        for (int i = 10; i < pan.length(); i++) {
            sb.append('*');
        }
        return sb.append(pan.substring(pan.length() - 4)).toString();
    }
}
