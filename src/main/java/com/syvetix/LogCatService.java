package com.syvetix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * While started, copies the system log (logcat) into "logcat.log" in the app log folder, when the config asks for
 * the system log to be written.
 */
public class LogCatService extends Service {
	private Process logcat;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugInfoItem config = DebugLog.getConfig();
		// Repeated starts reuse the running logcat process rather than launching a second one.
		if (logcat == null && config != null && config.isWriteSysFilterLog()) {
			File dir = new File(config.getAppLogDirPath());
			dir.mkdirs();
			try {
				logcat = new ProcessBuilder("logcat", "-v", "time")
						.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "logcat.log")))
						.redirectErrorStream(true)
						.start();
			} catch (IOException e) {
				// Without a process there is nothing to copy, so the service ends itself.
				stopSelf();
			}
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (logcat != null) {
			logcat.destroy();
			logcat = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
