package app.statistics;

import app.statistics.model.S3Config;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.zentalia.statisticslibrary.utils.DebugLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Follows one S3 transfer. On completion it reports the result, deletes the zip and sends the
 * confirmation ID and download URL. A failed transfer is retried once with fresh config before
 * failure is reported.
 */
class StatisticConfigure$UploadCallback$UploadTransferListener implements TransferListener {
    final StatisticConfigure$UploadCallback callback;
    final long startTime;
    final S3Config config;
    final Map params;
    final File file;

    StatisticConfigure$UploadCallback$UploadTransferListener(StatisticConfigure$UploadCallback callback, long startTime, S3Config config, Map params, File file) {
        this.callback = callback;
        this.startTime = startTime;
        this.config = config;
        this.params = params;
        this.file = file;
    }

    @Override
    public void onStateChanged(int id, TransferState state) {
        DebugLog.logInfo("STATISTICS_TAG", "StatisticConfigure--onStateChanged---state--" + state);
        this.callback.listener.onInfo("--onStateChanged---state--" + state);
        if (TransferState.COMPLETED == state) {
            long upload_consumetime = System.currentTimeMillis() - this.startTime;
            this.callback.reporter.reportUploadResult("1", this.config.getData().getAwsMessage().getObjectKey(), (String)this.params.get("confirmationID"), upload_consumetime, this.file.length());
            // The zip is deleted before success is sent; the encrypted copy in the work directory
            // is not removed here.
            this.file.delete();
            Map params_result = new HashMap();
            params_result.put("confirmationID", "" + (String)this.params.get("confirmationID"));
            params_result.put("downloadUrl", this.config.getData().getAwsMessage().getDownloadUrl());
            // After the timeout has already reported failure, success is not sent.
            if (this.callback.listener != null && !this.callback.reporter.uploadTimedOut) {
                this.callback.listener.onSuccess(params_result);
            }

            if (this.callback.reporter.uploadTimer != null) {
                this.callback.reporter.uploadTimer.cancel();
            }
        } else if (TransferState.FAILED == state) {
            // Only the first attempt retries. The retry request goes through requestS3Config with
            // times = 1.
            if (this.callback.times != 1) {
                this.callback.reporter.requestS3Config(this.callback.payload, this.callback.listener, 1);
            } else if (this.callback.listener != null) {
                this.callback.listener.onFaile(new Exception("log文件上传失败failed"));
                long upload_consumetime = System.currentTimeMillis() - this.startTime;
                this.callback.reporter.reportUploadResult("0", this.config.getData().getAwsMessage().getObjectKey(), (String)this.params.get("confirmationID"), upload_consumetime, this.file.length());
                if (this.callback.reporter.uploadTimer != null) {
                    this.callback.reporter.uploadTimer.cancel();
                }
            }
        }

    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        this.callback.listener.onInfo("log文件bytesTotal=" + bytesTotal + "    bytesCurrent=" + bytesCurrent);
    }

    @Override
    public void onError(int id, Exception ex) {
        this.callback.listener.onInfo("上传到s3失败 ex=" + ex);
        ex.printStackTrace();
        if (this.callback.listener != null) {
            this.callback.listener.onFaile(ex);
        }

        if (this.callback.reporter.uploadTimer != null) {
            this.callback.reporter.uploadTimer.cancel();
        }

        long upload_consumetime = System.currentTimeMillis() - this.startTime;
        this.callback.reporter.reportUploadResult("0", this.config.getData().getAwsMessage().getObjectKey(), (String)this.params.get("confirmationID"), upload_consumetime, this.file.length());
    }
}
