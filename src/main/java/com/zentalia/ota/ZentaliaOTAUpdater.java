/*
 * Drives a firmware update on one device in two phases. startOta sends the start request, and once
 * it succeeds pollStatus repeatedly fetches the device's download status through the main-thread
 * Handler. updateStatus maps each report's progress onto download, update and reboot percentages
 * and forwards it to the listener. Complete, failed and rebooting reports drop the device from the
 * device registries and set the shared stopped flag, which ends the polling chain; a rebooting
 * report also starts run() on a new thread, which waits for the device to be found again and
 * reports success or a timeout. stop() cancels pending polls and detaches the listener, which also
 * ends that wait loop.
 */
package com.zentalia.ota;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.zentalia.log.ZentaliaLog;
import com.zentalia.network.DefaultResponseCallback;
import com.zentalia.network.HttpApiClient;
import com.zentalia.network.OkHttpResponseItem;
import com.zentalia.request.RequestItem;
import com.zentalia.request.RequestUrls;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The type Zentalia ota.
 * 定义OTA更新器类，实现Runnable接口
 */
public class ZentaliaOTAUpdater implements Runnable {
    private static final String TAG = "ZentaliaOTA";// 日志标签
    // 设备项，用于OTA操作
    private DeviceItem deviceItem;
    // 连续失败次数计数器
    private AtomicInteger failureCount = new AtomicInteger(0);
    // 最大失败次数限制
    private final int maxFailures = 5;

    // 上一次的OTA状态
    private OTAStatus2 lastStatus = null;
    // 是否已停止OTA更新的标志
    private boolean stopped = false;
    // OTA状态监听器
    private ZentaliaOTAListener listener;
    // 主线程的处理器
    private Handler handler;
    // 状态更新间隔（毫秒）
    private long pollIntervalMs = 2000;
    // 最大超时时间（毫秒）
    private long timeoutMs = 120000;

    /**
     * Instantiates a new Zentalia ota.
     * 构造函数，初始化主线程的处理器
     */
    public ZentaliaOTAUpdater() {
        // Delayed polls are posted to the main looper, so the scheduled pollStatus calls run on
        // the main thread; the Handler itself can be created from any thread.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Update status.
     * 更新OTA状态
     * @param otaStatus the ota status
     */
    private void updateStatus(OTAStatus2 otaStatus) {
        // A null status, as when a poll fails before any report was ever stored in lastStatus, is
        // ignored without notifying the listener.
        if (otaStatus == null) {
            return;
        }

        // 根据不同的OTA状态来更新各个阶段的百分比
        if (OTAStatus2.STATUS_COMPLETE == otaStatus.getStatus()) {
            removeDevice();
        } else if (OTAStatus2.STATUS_START == otaStatus.getStatus()) {
            // At START the report's progress is taken as the download percentage, so progress 40
            // gives download 40, update 0, reboot 0.
            otaStatus.setDownloadPercent(otaStatus.progress);
            otaStatus.setUpdatePercent(0);
            otaStatus.setRebootPercent(0);
        } else if (OTAStatus2.STATUS_FAILED == otaStatus.getStatus()) {
            removeDevice();
        } else if (OTAStatus2.STATUS_DOWNLOADING == otaStatus.getStatus()) {
            // A progress above 100 in this state returns before lastStatus is updated or the
            // listener notified, so that report is dropped while the poll chain still continues.
            if(otaStatus.progress > 100){
                return;
            }
            // In this state the download phase counts as done and progress drives the update
            // percentage, so progress 60 gives 100, 60, 0.
            otaStatus.setDownloadPercent(100);
            otaStatus.setUpdatePercent(otaStatus.progress);
            otaStatus.setRebootPercent(0);
        } else if (OTAStatus2.STATUS_REBOOTING == otaStatus.getStatus()) {
            otaStatus.setDownloadPercent(100);
            otaStatus.setUpdatePercent(100);
            otaStatus.setRebootPercent(0);

            // 在REBOOTING状态时，移除设备并启动工作线程
            removeDevice();
            startWorker();
        }
        // The stored status is resent when a poll fails and is reused and mutated by run() during
        // the reboot wait.
        lastStatus = otaStatus;
        ZentaliaLog.logInfo(TAG, "updateUI otaStatus: " + otaStatus);
        if(listener != null){
            listener.otaStatusUpdated(otaStatus);
        }
    }

    /**
     * Poll status.
     * 轮询读取OTA状态
     */
    private void pollStatus(){
        if(deviceItem == null){
            return ;
        }
        requestRomDownloadStatus(deviceItem, new OTARequestListener() {
            @Override
            public void onSuccess (String data){
                // The counter is cleared as soon as any response arrives, so an empty or
                // unparsable body, which calls onFailure right after, leaves the counter at 1.
                failureCount.set(0);
                if (TextUtils.isEmpty(data)) {
                    onFailure(new Exception("updateStatus result is empty."));
                    return;
                }
                OTAStatus2 status = OTAStatus2.fromJson(data);
                if (status == null) {
                    onFailure(new Exception("OTAStatus.convert error"));
                    return;
                }
                updateStatus(status);
                // Each successful poll schedules the next one after pollIntervalMs, 2000 ms by
                // default; the stopped check at run time lets removeDevice or stop() end the chain
                // even after a poll is already queued.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(stopped){
                            return;
                        }
                        pollStatus();
                    }
                }, pollIntervalMs);
            }

            @Override
            public void onFailure (Exception e){
                // The counter is compared after incrementing, so with maxFailures 5 the first five
                // failures in a row resend lastStatus and retry, while the sixth reports otaFailed
                // and schedules no further poll.
                if(failureCount.addAndGet(1) > maxFailures){
                    if(listener != null){
                        listener.otaFailed(new Exception("updateStatus onFailure"));
                    }
                }else{
                    // 失败时沿用上一次的状态，稍后继续轮询
                    updateStatus(lastStatus);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(stopped){
                                return;
                            }
                            pollStatus();
                        }
                    }, pollIntervalMs);
                }
            }
        });
    }

    private void startWorker() {
        // The updater itself is the Runnable, so run() executes on this new thread and its
        // listener calls arrive there, not on the main thread.
        new Thread(this).start();
    }

    private void removeDevice() {
        // stopped is set even when deviceItem is null, so any queued poll returns without sending
        // a request.
        stopped = true;
        if (deviceItem != null) {
            ZentaliaLog.logInfo(TAG, "delete device:" + deviceItem.getUpnp_uuid());
            // The uuid is first reported to the browse listener as removed and then deleted from
            // the device manager.
            ZentaliaManager.getInstance().getWiimuUpnpBrowseListener().deviceRemove(deviceItem.getUpnp_uuid());
            WiimuUpnpDeviceManager.me().removeDeviceItemByuuid(deviceItem.getUpnp_uuid());
        }
    }

    /**
     * Stop.
     * 停止OTA更新
     */
    public void stop(){
        this.stopped = true;
        // Passing null removes every pending callback and message on this handler, cancelling
        // queued polls; clearing the listener also makes run() leave its loop at its next check.
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    /**
     * Sets poll interval ms.
     * 设置状态更新间隔
     * @param pollIntervalMs the poll interval ms
     */
    public void setPollIntervalMs(long pollIntervalMs) {
        // The interval is read each time the next poll is scheduled, so a change applies from the
        // following poll.
        this.pollIntervalMs = pollIntervalMs;
    }

    /**
     * Start ota.
     * 启动OTA
     */
    public void startOta(DeviceItem deviceItem, final ZentaliaOTAListener otaListener) {
        if (deviceItem == null) {
            throw new IllegalArgumentException("deviceItem is null");
        }
        // The listener and device are stored before the request so pollStatus and run() can use
        // them; the reply body of the start request is ignored, and only its success starts
        // polling.
        this.listener = otaListener;
        this.deviceItem = deviceItem;
        requestRemoteUpdateStart(deviceItem, new OTARequestListener() {
            @Override
            public void onSuccess(String data) {
                pollStatus();
            }

            @Override
            public void onFailure(Exception e) {
                // This uses the captured argument rather than the field, so a failed start request
                // still reaches otaFailed after stop() has cleared listener; there is no retry.
                if(otaListener != null){
                    otaListener.otaFailed(e);
                }
            }
        });
    }

    /**
     * Request remote update start.
     * 请求远程更新
     * @param deviceItem the device item
     * @param requestListener the request listener
     */
    public void requestRemoteUpdateStart(DeviceItem deviceItem, final OTARequestListener requestListener) {
        if (deviceItem == null) {
            throw new IllegalArgumentException("deviceItem is null");
        }
        // The request is addressed to the device's IP with the security setting from its current
        // DevStatus.
        RequestItem requestItem = new RequestItem.Builder().ip(deviceItem.getDevStatus().getIP()).security(deviceItem.getDevStatus().getSecurity()).build();
        String url = RequestUrls.getMvRemoteUpdateStartUrl(requestItem);
        HttpApiClient.forItem(requestItem).get(url, new DefaultResponseCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem response) {
                // A null response is routed through this callback's own onFailure, so the listener
                // sees it the same way as a transport error.
                if (response == null) {
                    onFailure(new Exception("getMvRemoteUpdateStart response null"));
                    return;
                }
                // If decoding throws, result stays empty and is still passed to onSuccess;
                // pollStatus then treats that empty body as a failure.
                String result = "";
                try {
                    result = new String(response.bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ZentaliaLog.logInfo(TAG, "getMvRemoteUpdateStart onSuccess: " + result);
                if (requestListener != null) {
                    requestListener.onSuccess(result);
                }
            }

            @Override
            public void onFailure(Exception cause) {
                super.onFailure(cause);
                ZentaliaLog.logInfo(TAG, "getMvRemoteUpdateStart onFailure: " + cause.getLocalizedMessage());
                if (requestListener != null) {
                    requestListener.onFailure(cause);
                }
            }
        });
    }

    /**
     * Sets timeout ms.
     * 设置超时时间
     * @param timeoutMs the timeout ms
     */
    public void setTimeoutMs(long timeoutMs) {
        // The timeout is read on every pass of run(), both as the divisor for the reboot
        // percentage and as the deadline, so a value of 0 ends the wait on the first pass unless
        // the device is already back.
        this.timeoutMs = timeoutMs;
    }

    /**
     * Request rom download status.
     * 请求ROM下载状态
     * @param deviceItem the device item
     * @param requestListener the request listener
     */
    public void requestRomDownloadStatus(DeviceItem deviceItem, final OTARequestListener requestListener) {
        if (deviceItem == null) {
            throw new IllegalArgumentException("deviceItem is null");
        }
        RequestItem requestItem = new RequestItem.Builder().ip(deviceItem.getDevStatus().getIP()).security(deviceItem.getDevStatus().getSecurity()).build();
        // Addressing and reply handling match the start request; only the URL differs, and the
        // decoded body is the JSON that OTAStatus2.fromJson parses.
        String url = RequestUrls.getMvRomDownloadStatusUrl(requestItem);
        HttpApiClient.forItem(requestItem).get(url, new DefaultResponseCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem response) {
                if (response == null) {
                    onFailure(new Exception("getMvRomDownloadStatus response null"));
                    return;
                }
                String result = "";
                try {
                    result = new String(response.bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ZentaliaLog.logInfo(TAG, "getMvRomDownloadStatus onSuccess: " + result);
                if (requestListener != null) {
                    requestListener.onSuccess(result);
                }
            }

            @Override
            public void onFailure(Exception cause) {
                super.onFailure(cause);
                ZentaliaLog.logInfo(TAG, "getMvRomDownloadStatus onFailure: " + cause.getLocalizedMessage());
                if (requestListener != null) {
                    requestListener.onFailure(cause);
                }
            }
        });
    }

    /**
     * Run.
     * OTA更新器的运行方法
     */
    @Override
    public void run() {
        // run() does nothing until startOta has set deviceItem.
        if (deviceItem == null) {
            return;
        }
        long elapsedTime = 0;
        long startTime = System.currentTimeMillis();
        DeviceItem newDeviceItem = null;
        ZentaliaLog.logInfo(TAG, "find device: " + deviceItem.getUpnp_uuid());
        while (true) {
            try {
                // Each pass sleeps 2 seconds regardless of pollIntervalMs, and an interrupt only
                // cuts that sleep short.
                Thread.sleep(2*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            elapsedTime = System.currentTimeMillis() - startTime;
            // The device counts as back once the manager again holds an item for the same uuid
            // that removeDevice deleted.
            newDeviceItem = WiimuUpnpDeviceManager.me().getDeviceItemByuuid(deviceItem.getUpnp_uuid());
            OTAStatus2 status = lastStatus;

            // stop() clears listener, which ends the wait here without reporting success or
            // failure.
            if (listener == null) {
                break;
            }

            // 循环等待设备发现，直到设备找到或超时
            if (newDeviceItem != null) {
                ZentaliaLog.logInfo(TAG, "find device success: " + newDeviceItem.getUpnp_uuid());
                // 如果找到设备，则更新状态并退出循环
                if(this.listener != null && status != null){
                    status.setStatus(OTAStatus2.STATUS_REBOOTING);
                    status.setDownloadPercent(100);
                    status.setUpdatePercent(100);
                    status.setRebootPercent(100);
                    listener.otaStatusUpdated(status);
                    listener.otaSuccess(newDeviceItem);
                }
                break;
            } else {
                ZentaliaLog.logInfo(TAG, "find device null");
                // 如果没找到设备，则更新状态
                if (this.listener != null && status != null) {
                    status.setStatus(OTAStatus2.STATUS_REBOOTING);
                    status.setDownloadPercent(100);
                    status.setUpdatePercent(100);
                    // Reboot progress is elapsed time over the timeout, so 30000 ms of 120000 ms
                    // gives 25; it reaches 100 only on the pass that then times out.
                    status.setRebootPercent((int) (elapsedTime * 100.0f / timeoutMs));
                    listener.otaStatusUpdated(status);
                }
            }
            // 如果超时，则触发失败事件
            if (elapsedTime >= timeoutMs) {
                if (listener != null) {
                    listener.otaFailed(new Exception("OTA timeout"));
                }
                break;
            }
        }
    }
}
