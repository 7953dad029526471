package app.statistics;

import app.statistics.model.S3Config;
import app.statistics.model.UploadPayload;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.zentalia.statisticslibrary.model.OnGetUpLoadMessageListener;
import com.zentalia.statisticslibrary.model.OnUpLoadLogListener;
import com.zentalia.statisticslibrary.utils.DebugLog;

import java.io.File;
import java.util.Map;
import java.util.Timer;

/**
 * Receives the S3 upload config for one uploadLog attempt. It starts the 150 s timeout timer, then
 * uploads the zip, with email metadata on the first attempt only.
 */
class StatisticConfigure$UploadCallback implements OnGetUpLoadMessageListener {
    final StatisticConfigure reporter;
    final OnUpLoadLogListener listener;
    final UploadPayload payload;
    final int times;

    StatisticConfigure$UploadCallback(StatisticConfigure reporter, OnUpLoadLogListener listener, UploadPayload payload, int times) {
        this.reporter = reporter;
        this.listener = listener;
        this.payload = payload;
        this.times = times;
    }

    @Override
    public void onSuccess(final S3Config dataBean) {
        if (dataBean != null && dataBean.getData() != null) {
            final long start_time = System.currentTimeMillis();
            // The timer lives on the shared reporter, so a second upload started meanwhile
            // replaces the first upload's timer.
            this.reporter.uploadTimer = new Timer();
            this.reporter.uploadTimedOut = false;
            this.reporter.uploadTimer.schedule(new StatisticConfigure$UploadCallback$UploadTimeoutTask(this, start_time), 1000L, 1000L);

            try {
                BasicSessionCredentials credentialsProvider_use = new BasicSessionCredentials(dataBean.getData().getAwsMessage().getAccessKey(), dataBean.getData().getAwsMessage().getSecretKey(), dataBean.getData().getAwsMessage().getSessionToken());
                AmazonS3Client s3 = new AmazonS3Client(credentialsProvider_use);
                TransferUtility transferUtility = new TransferUtility(s3, this.reporter.application);
                File file = new File(this.payload.getUploadFilePath());
                this.listener.onInfo("----file.exists()----" + file.exists());
                this.listener.onInfo("----getUpload_file_path----" + this.payload.getUploadFilePath());
                Map params_map = this.reporter.gson.fromJson(this.payload.getParams(), new StatisticConfigure$UploadCallback$MapTypeToken(this).getType());
                TransferObserver uploadobserver;
                if (file.exists() && file.isFile()) {
                    DebugLog.logInfo("STATISTICS_TAG", "StatisticConfigure----getUpload_file_path----" + this.payload.getUploadFilePath());
                    // The retry (times == 1) skips the email metadata, so a retry does not send
                    // the mail a second time.
                    if (params_map.get("EMAIL_MSG") != null && this.times != 1) {
                        try {
                            ObjectMetadata metadata = StatisticConfigure.buildEmailMetadataFor(this.reporter, dataBean, (String)params_map.get("confirmationID"), (String)params_map.get("EMAIL_MSG"));
                            uploadobserver = transferUtility.upload(dataBean.getData().getAwsMessage().getBucket(), dataBean.getData().getAwsMessage().getObjectKey(), file, metadata);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (this.listener != null) {
                                this.listener.onFaile(new Exception("邮件内容格式有问题"));
                            }

                            // When the metadata cannot be built, the file is still uploaded
                            // without it, after the failure has been reported.
                            uploadobserver = transferUtility.b(dataBean.getData().getAwsMessage().getBucket(), dataBean.getData().getAwsMessage().getObjectKey(), file);
                        }
                    } else {
                        uploadobserver = transferUtility.b(dataBean.getData().getAwsMessage().getBucket(), dataBean.getData().getAwsMessage().getObjectKey(), file);
                    }

                    DebugLog.logInfo("STATISTICS_TAG", "StatisticConfigure----file----" + this.payload.getUploadFilePath());
                    uploadobserver.setTransferListener(new StatisticConfigure$UploadCallback$UploadTransferListener(this, start_time, dataBean, params_map, file));
                } else {
                    if (this.listener != null) {
                        this.listener.onFaile(new Exception("log文件找不到"));
                    }

                    long upload_consumetime = System.currentTimeMillis() - start_time;
                    // The failure is reported under the object key with size 0.
                    this.reporter.reportUploadResult("0", dataBean.getData().getAwsMessage().getObjectKey(), (String)params_map.get("confirmationID"), upload_consumetime, 0L);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.listener.onInfo("上传到s3失败 e=" + e);
                if (this.listener != null) {
                    this.listener.onFaile(e);
                }

                if (this.reporter.uploadTimer != null) {
                    this.reporter.uploadTimer.cancel();
                }
            }

        }

    }

    @Override
    public void onFaile(Exception error) {
        this.listener.onInfo("获取上传s3配置失败 e=" + error);
        if (this.listener != null) {
            this.listener.onFaile(error);
        }

        if (this.reporter.uploadTimer != null) {
            this.reporter.uploadTimer.cancel();
        }

    }
}
