/*
 * Routes log messages either to a single process-wide callback, when one is set, or to Android Log
 * at the level matching the method called. The callback receives only a tag and a message, so the
 * level is lost once a callback is installed.
 */
package com.zentalia.log;

import android.util.Log;

public class ZentaliaLog {
    /**
     * Static and replaced by each setCallback call; setting it to null returns all output to
     * Android Log.
     */
    private static ZentaliaLogCallback callback;

    public static void setCallback(ZentaliaLogCallback callback) {
        ZentaliaLog.callback = callback;
    }

    public static void debug(String tag, String msg) {
        if (callback != null) {
            callback.log(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    public static  void error(String tag, String msg) {
        if (callback != null) {
            callback.log(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (callback != null) {
            callback.log(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public static void warning(String tag, String msg) {
        if (callback != null) {
            callback.log(tag, msg);
        } else {
            Log.w(tag, msg);
        }
    }

    /**
     * log callback
     */
    public interface ZentaliaLogCallback {
        /**
         * log
         * @param type log tag
         * @param str msg
         */
        void log(String type, String str);
    }
}
