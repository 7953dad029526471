package app.statistics;

import com.zentalia.statisticslibrary.utils.StatisticsLog;

import java.util.TimerTask;

/**
 * Checks once a second whether the upload passed 150000 ms. If so it marks the upload timed out,
 * which suppresses a later success callback, then reports the failure and stops the timer.
 */
class StatisticConfigure$UploadCallback$UploadTimeoutTask extends TimerTask {
    final StatisticConfigure$UploadCallback callback;
    final long startTime;

    StatisticConfigure$UploadCallback$UploadTimeoutTask(StatisticConfigure$UploadCallback callback, long startTime) {
        this.callback = callback;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        if (System.currentTimeMillis() - startTime > 150000L) {
            callback.reporter.uploadTimedOut = true;
            if (callback.listener != null) {
                callback.listener.onFaile(new Exception("超时了"));
            }

            StatisticsLog.log("超时了");
            if (callback.reporter.uploadTimer != null) {
                callback.reporter.uploadTimer.cancel();
            }
        }

    }
}
