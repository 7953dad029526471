/*
 * Sends info-level log lines to a callback set at runtime or, when none is set, to Android's
 * Logcat.
 */
package com.zentalia.bonjour.utils;

import android.util.Log;

public class BonjourLog {

    private static BonjourLogCallback logCallback;

    public static void i(String tag, String msg) {
        if (logCallback != null) {
            logCallback.log(tag, msg);
        }else{
            Log.i(tag, msg);
        }
    }

    public interface BonjourLogCallback {

        void log(String tag, String msg);
    }

    /**
     * Passing null sends later lines back to Logcat.
     */
    public static void setLogCallback(BonjourLogCallback logCallback) {
        BonjourLog.logCallback = logCallback;
    }
}
