/*
 * Runs a firmware upgrade for one device and reports progress to a listener. startOta stores the
 * device and listener, then queries the version. requestStatus queries status, and each status
 * passes through applyStatus, which fills in progress fields, records it in status and notifies
 * the listener. Statuses 2, 5 and 6 remove the device from the browse listener and device manager.
 * Status 6 also starts a thread that runs run, which polls until the device's uuid reappears or
 * timeoutMillis passes. cancel clears listener, which ends that loop.
 */
package com.zentalia.ota;

import android.os.Handler;
import android.os.Looper;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.zentalia.log.ZentaliaLog;
import com.zentalia.network.RequestClient;
import com.zentalia.request.RequestConfig;
import com.zentalia.request.RequestUrls;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * ota upgrade
 */
public class ZentaliaOTA implements Runnable {
    private static final String TAG = "ZentaliaOTA";
    AtomicInteger attemptCounter = new AtomicInteger(0);
    private DeviceItem device;
    long pollIntervalMillis = 2000;
    /**
     * 2 * 60 * 1000 = 120000 ms; run uses it both as the search limit and as the base of the
     * reconnect percentage.
     */
    private long timeoutMillis = 2 * 60 * 1000;
    ZentaliaOTAListener listener;
    /**
     * Set by removeDevice and cancel.
     */
    boolean cancelled = false;
    /**
     * The last status applied; run reuses this same object for its reconnect updates and reports
     * nothing while it is null.
     */
    OTAStatus status = null;
    Handler handler;
    private final int maxRetries = 5;

    public ZentaliaOTA() {
        // The handler is bound to the main looper; cancel drops any callbacks still pending on it.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * ota callback
     */
    public interface ZentaliaOTAListener {
        void otaStatusUpdated(OTAStatus status);
        void otaSuccess(DeviceItem deviceItem);
        void otaFailed(Exception e);
    }

    /**
     * set loop interval
     *
     * @param pollIntervalMillis interval in milliseconds
     */
    public void setPollIntervalMillis(long pollIntervalMillis) {
        this.pollIntervalMillis = pollIntervalMillis;
    }

    /**
     * set timeout
     *
     * @param timeoutMillis Device timeout time
     */
    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * start ota
     *
     * @param deviceItem device to upgrade
     * @param listener   callback listener
     */
    public void startOta(DeviceItem deviceItem, ZentaliaOTAListener listener) {
        // Unlike the group calls, a null device throws here instead of reaching the listener.
        if (deviceItem == null) {
            throw new IllegalArgumentException("deviceItem is null");
        }
        // Stored before the query so that later callbacks, requestStatus and run can use the
        // device and listener.
        this.listener = listener;
        device = deviceItem;
        queryVersion(deviceItem, new VersionResponseListener(this, listener));
    }

    /**
     * OTA command for querying version
     */
    public void queryVersion(DeviceItem deviceItem, final OTARequestListener listener) {
        if (deviceItem == null) {
            throw new IllegalArgumentException("deviceItem is null");
        }
        // getDevStatus() is dereferenced without a check, so the device must already have a
        // status.
        RequestConfig request = new RequestConfig.Builder().setIp(deviceItem.getDevStatus().getIP()).setSecurity(deviceItem.getDevStatus().getSecurity()).build();
        String cmd = RequestUrls.getQueryVersionUrl(request);
        RequestClient.getInstance(request).request(cmd, new VersionRequestCallback(this, listener));
    }

    /**
     * OTA command for querying status
     */
    public void queryStatus(DeviceItem deviceItem, final OTARequestListener listener) {
        if (deviceItem == null) {
            throw new IllegalArgumentException("deviceItem is null");
        }
        RequestConfig request = new RequestConfig.Builder().setIp(deviceItem.getDevStatus().getIP()).setSecurity(deviceItem.getDevStatus().getSecurity()).build();
        String cmd = RequestUrls.getQueryStatusUrl(request);
        RequestClient.getInstance(request).request(cmd, new StatusRequestCallback(this, listener));
    }


    /**
     * Apply the status to the UI.
     */
    private void applyStatus(final OTAStatus otaStatus) {
        // A null status leaves the stored status and the listener untouched.
        if (otaStatus == null) {
            return;
        }
        // For statuses 2 and 5 the device is dropped, but the status is still stored and
        // forwarded.
        if (2 == otaStatus.getStatus()
                || 5 == otaStatus.getStatus()) {
            removeDevice();
        } else if (1 == otaStatus.getStatus()) {
            // Status 1 keeps the reported download progress and zeroes the later phases.
            otaStatus.setDownloadProgress(otaStatus.downloadProgress);
            otaStatus.setUpgradeProgress(0);
            otaStatus.setReconnectProgress(0);
        } else if (3 == otaStatus.getStatus()) {
            // Float division scaled to a percentage: upgradeProgress 30 of upgradeTotal 120 gives
            // 30 * 100 / 120 = 25.
            int totalProgress = (int) (otaStatus.upgradeProgress * 100.0F / otaStatus.upgradeTotal);
            otaStatus.setDownloadProgress(100);
            otaStatus.setUpgradeProgress(totalProgress);
            otaStatus.setReconnectProgress(0);
        } else if (6 == otaStatus.getStatus()) {
            otaStatus.setDownloadProgress(100);
            otaStatus.setUpgradeProgress(100);
            otaStatus.setReconnectProgress(0);
            // The device is removed first, so run's lookup succeeds only after the device is found
            // again.
            removeDevice();
            startDeviceSearch();
        }
        // Stored before the listener call so the search thread picks up this object.
        status = otaStatus;
        ZentaliaLog.info(TAG, "updateUI otaStatus: " + otaStatus);
        if (null != listener) {
            listener.otaStatusUpdated(otaStatus);
        }
    }

    /**
     * Query the upgrade status of the current device.
     */
    final void requestStatus() {
        // Does nothing until startOta has set a device.
        if (device == null) {
            return;
        }
        queryStatus(device, new StatusResponseListener(this));
    }

    /**
     * Start device search
     */
    private void startDeviceSearch() {
        // Each call starts a new thread running this object's run method.
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * delete device
     */
    private void removeDevice() {
        // The flag is set even when there is no device to remove.
        cancelled = true;
        if (device != null) {
            ZentaliaLog.info(TAG, "delete device:" + device.getUpnp_uuid());
            // The device is removed by upnp uuid from both the browse listener and the device
            // manager.
            ZentaliaManager.getInstance().getWiimuUpnpBrowseListener().deviceRemove(device.getUpnp_uuid());
            WiimuUpnpDeviceManager.me().removeDeviceItemByuuid(device.getUpnp_uuid());
        }

    }

    public void cancel() {
        cancelled = true;
        // Passing a null token removes every pending callback and message; clearing listener makes
        // run exit at its next check.
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    @Override
    public void run() {
        if (device == null) {
            return;
        }
        DeviceItem deviceItem = null;
        final long start = System.currentTimeMillis();
        ZentaliaLog.info(TAG, "find device: " + device.getUpnp_uuid());
        int percent = 0;
        while (true) {
            try {
                // Interruption is printed and ignored, so it does not stop the search.
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            long elapsed = System.currentTimeMillis() - start;
            // With the default 120000 ms timeout, an elapsed time of 30000 ms gives 25 percent.
            percent = (int) (elapsed * 100.0F / timeoutMillis);
            deviceItem = WiimuUpnpDeviceManager.me().getDeviceItemByuuid(device.getUpnp_uuid());
            final OTAStatus otaStatus = status;
            // A cancelled run ends silently, with no success or failure callback.
            if (listener == null) {
                break;
            }
            // Once the uuid reappears, all progress fields are set to 100 and otaSuccess follows
            // the final status update.
            if (deviceItem != null) {
                ZentaliaLog.info(TAG, "find device success: " + deviceItem.getUpnp_uuid());
                if (null != listener && otaStatus != null) {
                    otaStatus.setStatus(6);
                    otaStatus.setDownloadProgress(100);
                    otaStatus.setUpgradeProgress(100);
                    otaStatus.setReconnectProgress(100);
                    listener.otaStatusUpdated(otaStatus);
                    listener.otaSuccess(deviceItem);
                }
                break;
            }
            ZentaliaLog.info(TAG, "find device null");

            // While the device is still missing, only the reconnect progress advances.
            if (null != listener && otaStatus != null) {
                otaStatus.setStatus(6);
                otaStatus.setDownloadProgress(100);
                otaStatus.setUpgradeProgress(100);
                otaStatus.setReconnectProgress(percent);
                listener.otaStatusUpdated(otaStatus);
            }
            // The timeout check follows the progress update, so the last update may show 100 or
            // more, for example 120500 ms elapsed gives 100, before otaFailed is called.
            if (elapsed >= timeoutMillis) {
                // 查询设备超时
                if (listener != null) {
                    listener.otaFailed(new Exception("OTA timeout"));
                }
                break;
            }

        }
    }

    /**
     * Given to queryVersion and queryStatus, which wrap it in their request callbacks.
     */
    public interface OTARequestListener {
        void onSuccess(String data);

        void onFailure(Exception e);
    }

}
