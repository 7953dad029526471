/*
 * Routes log lines to an optional process-wide callback, falling back to Android's Log when none
 * is set.
 */
package com.lp.ble.utils;

import android.util.Log;

public class BLELog {
    private static BLELogCallback callback;

    public static void setCallback(BLELogCallback callback) {
        BLELog.callback = callback;
    }

    public static void logInfo(String tag, String msg) {
        if (callback != null) {
            callback.log(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (callback != null) {
            // With a callback installed, errors go through the same log method as info, so the
            // severity is not passed on.
            callback.log(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }

    public interface BLELogCallback {
        void log(String tag, String msg);
    }
}
