/*
 * Writes every message at verbose level under one tag, gated by a static enabled switch that
 * setEnabled changes at runtime.
 */
package com.zentalia.easylink;

import android.util.Log;

public class EasylinkLog {
	final static String TAG = "SSDPSearch";
	static boolean enabled = true;
	public static void logVerbose(String msg) {
		if (!enabled) {
			return;
		}
		Log.v(TAG, msg);
	}

	public static void setEnabled(boolean enabled) {
		EasylinkLog.enabled = enabled;
	}

	/**
	 * Info, warning and error all log at verbose level, so a single switch controls them all.
	 */
	public static void logInfo(String msg) {
		logVerbose(msg);
	}

	public static void logWarning(String msg) {
		logVerbose(msg);
	}

	public static void logError(String msg) {
		logVerbose(msg);
	}
}
