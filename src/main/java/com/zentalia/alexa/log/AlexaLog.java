/*
 * Sends each log line to the LogListener if one is set, otherwise to Android's info log.
 */
package com.zentalia.alexa.log;

import android.util.Log;

public class AlexaLog {

    public static void log(String tag, String log) {
        if (listener != null)
            listener.write(tag, log);
        else
            Log.i(tag, log);
    }

    private static LogListener listener;

    public interface LogListener {
        void write(String tag, String log);
    }
}
