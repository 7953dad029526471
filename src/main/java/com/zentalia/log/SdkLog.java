/*
 * Routes SDK log messages either to a registered ZentaliaLogCallback or, when none is set, to
 * Android's Log at the matching level. With a callback set, all four levels reach the same
 * log(tag, message) call, so the level is not passed on.
 */
package com.zentalia.log;

import android.util.Log;

public class SdkLog {

    public static final String TAG = "ZENTALIA_SDK";

    private static ZentaliaLogCallback callback;
    /**
     * Passing null brings back the Android Log output.
     */
    public static void setCallback(ZentaliaLogCallback logCallback) {
        callback = logCallback;
    }

    public static void logDebug(String tag, String message) {
        if(callback!=null) {
            callback.log(tag,message);
        } else {
            Log.d(tag, message);
        }
    }
    public static void logError(String tag, String message) {
        if(callback!=null) {
            callback.log(tag,message);
        } else {
            Log.e(tag, message);
        }
    }
    public static void logInfo(String tag, String message) {
        if(callback!=null) {
            callback.log(tag,message);
        } else {
            Log.i(tag, message);
        }
    }
    public static void logWarn(String tag, String message) {
        if(callback!=null) {
            callback.log(tag,message);
        } else {
            Log.w(tag, message);
        }
    }
}
