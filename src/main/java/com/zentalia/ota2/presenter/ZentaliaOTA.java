/*
 * Runs a device firmware and MCU update and a check for a new version, reporting results through
 * listener callbacks. checkUpdateByDevice polls the device status on the main-thread handler,
 * retrying a few times. firmwareStartUpdate asks the device to start the update, then polls the
 * update status every five seconds until a failure, a finish or an idle timeout. The shared fields
 * startTime, maxTimeout, lastStatus and isNotNeedRetry link the poll callbacks to the timeout
 * logic and the percentage logic. Status 1 uses the download budget, 3 the write plus reboot
 * budget and 6 the reboot budget; 2 and 5 fail, and 8 is checked against the version targets
 * captured in the constructor.
 */
package com.zentalia.ota2.presenter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemStatus;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.zentalia.log.ZentaliaLog;
import com.zentalia.network.DefaultResponseCallback;
import com.zentalia.network.HttpApiClient;
import com.zentalia.network.OkHttpResponseItem;
import com.zentalia.ota2.model.LPOTAConfiguration;
import com.zentalia.ota2.model.OTAStatus;
import com.zentalia.request.ZentaliaRequestAction;
import com.zentalia.request.RequestItem;
import com.zentalia.request.RequestUrls;

import java.io.UnsupportedEncodingException;

public class ZentaliaOTA {
    private static final String TAG = "ZentaliaOTA";
    private DeviceItem deviceItem;
    private ZentaliaOTAListener otaListener;
    /**
     * How long status-0 replies may keep arriving after the start, or after the last non-zero
     * reply, before the update is reported as failed: 120000 ms.
     */
    private long MAX_REQUEST_TIMEOUT = 120 * 1000;
    /**
     * Reset when the update starts and on every poll reply whose status is not 0, including
     * replies that fail to parse.
     */
    private long lBeginTimer;
    /**
     * checkUpdateByDevice copies this into checkNewVerCount, which allows up to four status
     * queries: the first query, then retries at index 1, 2 and 3, and at index 4 it settles on the
     * cached status.
     */
    private static final int MAX_FAILED_COUNT = 4;
    private ZentaliaCheckOTAListener zentaliaCheckOTAListener;
    private int failedCount = 0;
    /**
     * The default of 2 applies only until checkUpdateByDevice replaces it.
     */
    private int checkNewVerCount = 2;
    private int checkNewVerIndex = 0;
    /**
     * Delay in ms before each getDevStatus query, including the first one.
     */
    int checkDelayTimer = 5 * 1000;

    /**
     * Starts as status 0 (idle) with progress 0; this object is what gets reported when starting
     * or polling fails before a real status has been received, and status 0 moves no phase.
     */
    private OTAStatus lastStatus = new OTAStatus(0, 0);
    /**
     * Time budget of the current phase, also used as the divisor for phase percentages. It stays
     * near-unbounded until a tracked status arrives, so no timeout fires while the status is 0.
     */
    private long maxTimeout = Integer.MAX_VALUE;
    /**
     * Start of the current phase. It is reset when the status code changes, when the download
     * progress changes, and when the reboot phase follows the write phase.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Set once a failure or finish is reached; poll runnables that are already scheduled check it
     * when they run and then stop.
     */
    private boolean isNotNeedRetry = false;
    private  String targetFWVersion="";
    private  String targetMCUVersion="";
    private String targetDSP = "";
    /**
     * Time when the start request was answered; the remaining download time is extrapolated from
     * it.
     */
    private long startDownloadTime = System.currentTimeMillis();
    private final int REQUEST_TIME_INTERVAL = 5 * 1000;
    private long MAX_DOWNLOAD_TIME = 120000;
    private long MAX_WRITE_TIME = 0L;
    private long MAX_REBOOT_TIME = 0L;
    /**
     * Bound to the main looper, so every delayed check and poll runs on the main thread.
     */
    private Handler mHandler ;
    public ZentaliaOTA(DeviceItem deviceItem, LPOTAConfiguration configuration) {
        this.deviceItem = deviceItem;
        mHandler= new Handler(Looper.getMainLooper());
        // With no device status, the method returns early: the targets stay empty and the write
        // and reboot budgets stay 0.
        if(deviceItem.getDevStatus()==null){
            return;
        }
        if (configuration == null) {
            configuration = new LPOTAConfiguration();
        }
        String firmwareType = configuration.firmwareType;
        String mcuType = configuration.mcuType;

        String newVersion = deviceItem.getDevStatus().getNewVer();
        // An empty version or "0" means that part is not being updated, and its target stays
        // empty.
        this.targetFWVersion = (TextUtils.isEmpty(newVersion) ? "" : "0".equals(newVersion) ? "" : newVersion);
        newVersion = deviceItem.getDevStatus().getMcu_ver_new();
        this.targetMCUVersion = (TextUtils.isEmpty(newVersion) ? "" : "0".equals(newVersion) ? "" : newVersion);
        long writeTime = 0;
        long rebootTime = 0;
        if (!(TextUtils.isEmpty(this.targetFWVersion))) {
            writeTime += configuration.firmWareWriteTime;
            rebootTime += configuration.firmWareRebootTime;
        }
        if (!(TextUtils.isEmpty(this.targetMCUVersion))) {
            writeTime += configuration.mcuWriteTime;
            rebootTime += configuration.mcueRebootTime;
        }

        // Budgets are summed over the parts being updated. For example, a firmware-only update
        // with write 60000 and reboot 30000 gives 60000 and 30000. A zero sum falls back to 120000
        // ms.
        if (writeTime > 0) {
            MAX_WRITE_TIME = writeTime;
        } else {
            MAX_WRITE_TIME = 120 * 1000;
        }
        if (rebootTime > 0) {
            MAX_REBOOT_TIME = rebootTime;
        } else {
            MAX_REBOOT_TIME = 120 * 1000;
        }
    }

    /**
     * Stops further polling and reports the status as a failure.
     */
    private void firmwareUpdateFailed(final OTAStatus otaStatus) {
        isNotNeedRetry = true;
        if (this.otaListener != null) {
            this.otaListener.otaFailed(otaStatus);
        }
    }

    /**
     * Stops polling, then looks up the DeviceItem now registered for the MAC. With no MAC it
     * returns without calling the listener. Only status 8 can succeed, and only after a fresh
     * status read shows that each non-empty target version is installed. Any other status reaching
     * here, including one that arrives through the phase timeout, is reported as a failure.
     */
    private void firmwareUpdateFinish(final OTAStatus otaStatus) {
        this.isNotNeedRetry = true;
        if (this.deviceItem == null || this.deviceItem.getDevStatus() == null || TextUtils.isEmpty(this.deviceItem.getDevStatus().getMac())) {
            return;
        }
        final DeviceItem deviceItemCopy = WiimuUpnpDeviceManager.me().getDeviceItemByMac(this.deviceItem.getDevStatus().getMac());
        if (deviceItemCopy == null) {
            ZentaliaLog.logInfo(TAG, "otaFailed 000");
            if (this.otaListener != null) {
                this.otaListener.otaFailed(otaStatus);
            }
            return;
        }
        if (otaStatus.getStatus() == 8) {
            ZentaliaRequestAction.getInstance().getDeviceStatus(deviceItemCopy, new ZentaliaRequestAction.IDeviceItemStatusListener() {
                @Override
                public void onFailed(Throwable e) {
                    ZentaliaLog.logInfo(TAG, "getStatusEx onFailed:" + e.getLocalizedMessage());
                    if (otaListener != null) {
                        otaListener.otaFailed(otaStatus);
                    }
                }

                @Override
                public void onSuccess(DeviceItemStatus status) {
                    if (status == null) {
                        ZentaliaLog.logInfo(TAG, "otaFailed 2222");
                        if (otaListener != null) {
                            otaListener.otaFailed(otaStatus);
                        }
                        return;
                    }
                    deviceItemCopy.setDevStatus(status);
                    ZentaliaLog.logInfo(TAG, "firmwareUpdateFinish targetFWVersion: " + targetFWVersion + " fimrware: " + status.getFirmware() + "  targetMCUVersion: " + targetMCUVersion + "  mcu_ver: " + status.getMcu_ver());
                    if (!TextUtils.isEmpty(targetFWVersion) && !targetFWVersion.equals(status.getFirmware())) {
                        ZentaliaLog.logInfo(TAG, "otaFailed 3333");
                        if (otaListener != null) {
                            otaListener.otaFailed(otaStatus);
                        }
                        return;
                    }
                    if (!TextUtils.isEmpty(targetMCUVersion) && !targetMCUVersion.equals(status.getMcu_ver())) {
                        ZentaliaLog.logInfo(TAG, "otaFailed 4444");
                        if (otaListener != null) {
                            otaListener.otaFailed(otaStatus);
                        }
                        return;
                    }
                    // On a verified success, all three phases are forced to 100 percent with no
                    // remaining time before the final update and the success callback.
                    otaStatus.setDownloadPercent(100);
                    otaStatus.setUpdatePercent(100);
                    otaStatus.setRebootPercent(100);
                    otaStatus.setRemainTime(0);
                    if (otaListener != null) {
                        otaListener.otaStatusUpdated(otaStatus);
                        otaListener.otaSuccess(deviceItemCopy);
                    }
                }
            });
        } else {
            ZentaliaLog.logInfo(TAG, "otaFailed 1111");
            if (otaListener != null) {
                otaListener.otaFailed(otaStatus);
            }
        }
    }

    /**
     * Checks the phase timeout first: once the time since startTime exceeds maxTimeout, the update
     * ends through firmwareUpdateFinish. Otherwise it sets the budget for the current phase and
     * writes the remaining time into the status.
     */
    private void firmwareUpdateTimeoutWithStatus(OTAStatus otaStatus) {
        if (otaStatus == null) {
            return;
        }
        if ((System.currentTimeMillis() - startTime) > maxTimeout) {
            firmwareUpdateFinish(otaStatus);
            return;
        }
        long pastTime = 0;
        long totalTime = 0;
        long remainTime = 0;
        if (otaStatus.getStatus() == 0) {
            // status 0: nothing to track yet
        } else if (otaStatus.getStatus() == 1) {
            maxTimeout = MAX_DOWNLOAD_TIME;
            // A change in progress restarts the clock, so the download timeout measures a stall
            // since the last progress change, not the total download time.
            if (otaStatus.getProgress() != lastStatus.getProgress()) {
                startTime = System.currentTimeMillis();
            }
            if (otaStatus.getProgress() > 0) {
                pastTime = System.currentTimeMillis() - startDownloadTime;
                // Extrapolates the whole download from the share done. Example: progress 25 after
                // 30000 ms gives 1/0.25*30000 = 120000; adding write 120000 and reboot 120000
                // gives a total of 360000 and a remaining time of 330000.
                float downloadTime = 1 / ((float) otaStatus.getProgress() / 100) * pastTime;
                totalTime = (long) (downloadTime + MAX_WRITE_TIME + MAX_REBOOT_TIME);
                remainTime = totalTime - pastTime;
                ZentaliaLog.logInfo(TAG, "past" + pastTime + "  has downloaded " + otaStatus.getProgress() + "  download time " + downloadTime + "  total time " + totalTime + "   remain time " + remainTime);
                otaStatus.setRemainTime(remainTime);
            }
        } else if (otaStatus.getStatus() == 3) {
            // The poll resets startTime on a status change only after this method has run, so the
            // first status-3 pass still measures from the previous phase's start.
            maxTimeout = MAX_WRITE_TIME + MAX_REBOOT_TIME;
            pastTime = System.currentTimeMillis() - startTime;
            totalTime = MAX_WRITE_TIME + MAX_REBOOT_TIME;
            remainTime = totalTime - pastTime;
            otaStatus.setRemainTime(remainTime);
            ZentaliaLog.logInfo(TAG, "past " + pastTime + "  total time " + totalTime + "   remain time " + remainTime);
        } else if (otaStatus.getStatus() == 6) {
            maxTimeout = MAX_REBOOT_TIME;
            // lastStatus still holds the previous status here, so moving from 3 to 6 restarts the
            // clock and the reboot is timed on its own.
            if (lastStatus.getStatus() == 3) startTime = System.currentTimeMillis();
            pastTime = System.currentTimeMillis() - startTime;
            totalTime = MAX_REBOOT_TIME;
            remainTime = totalTime - pastTime;
            otaStatus.setRemainTime(remainTime);
            ZentaliaLog.logInfo(TAG, "past" + pastTime + "  total time" + totalTime + "   remain time" + remainTime);
        } else if (otaStatus.getStatus() == 2 || otaStatus.getStatus() == 5) {
            ZentaliaLog.logInfo(TAG, "otaFailed MV_UP_STATUS_DOWNLOAD_FAILED | MV_UP_STATUS_WRITE_FAILED");
            firmwareUpdateFailed(otaStatus);
        } else if (otaStatus.getStatus() == 8) {
            // While no device is registered for the MAC, the method returns without finishing and
            // polling continues until the device appears or the phase times out.
            if (WiimuUpnpDeviceManager.me().getDeviceItemByMac(deviceItem.getDevStatus().getMac()) == null) {
                ZentaliaLog.logInfo(TAG, "getDeviceItemByMac device = null");
                return;
            }
            firmwareUpdateFinish(otaStatus);
        }
    }


    /**
     * One version-check attempt: a new version reports true right away, while a failed request or
     * no new version goes through retryCheckNewVer.
     */
    private void getDevStatus() {
        if (deviceItem == null) {
            if (zentaliaCheckOTAListener != null) {
                zentaliaCheckOTAListener.result(false);
            }
            return;
        }
        ZentaliaRequestAction.getInstance().getDeviceStatus(deviceItem, new ZentaliaRequestAction.IDeviceItemStatusListener() {
            @Override
            public void onFailed(Throwable e) {
                if (e != null) {
                    ZentaliaLog.logInfo(TAG, "get status failed: " + e.getMessage());
                }
                retryCheckNewVer();
            }

            @Override
            public void onSuccess(DeviceItemStatus status) {
                ZentaliaLog.logInfo(TAG, "get status success, get new version: " + status.hasNewVersion());
                if (status.hasNewVersion()) {
                    if (zentaliaCheckOTAListener != null) {
                        zentaliaCheckOTAListener.result(true);
                    }
                } else {
                    retryCheckNewVer();
                }
            }
        });
    }

    /**
     * Each poll first sleeps one second on the calling thread, which is the main thread when the
     * poll comes from the handler. It then queries the device currently registered for the MAC,
     * falling back to the original item.
     */
    private void getDeviceUpdateStatus() {
        try {
            Thread.sleep(1 * 1000);
        } catch (Exception e) {
        }
        final DeviceItem deviceItemCopy = WiimuUpnpDeviceManager.me().getDeviceItemByMac(this.deviceItem.getDevStatus().getMac());
        final DeviceItem device = (deviceItemCopy == null ? this.deviceItem : deviceItemCopy);
        RequestItem requestItem = new RequestItem.Builder().ip(device.getDevStatus().getIP()).security(device.getDevStatus().getSecurity()).build();
        String url = RequestUrls.getMvRomDownloadV2StatusUrl(requestItem);
        HttpApiClient.forItem(requestItem).get(url, new DefaultResponseCallback() {
            @Override
            public void onFailure(Exception cause) {
                ZentaliaLog.logInfo(TAG, "getMvRomDownloadV2Status onFailure " + cause.getLocalizedMessage());
                // A failed request passes the last known status through again, so the timeout and
                // percentages keep moving, and then schedules another poll.
                updateFirmwareStatus(lastStatus);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isNotNeedRetry) {
                            getDeviceUpdateStatus();
                        }
                    }
                }, REQUEST_TIME_INTERVAL);
            }

            @Override
            public void onSuccess(OkHttpResponseItem item) {
                failedCount = 0;
                if (item == null) {
                    onFailure(new Exception("getMvRomDownloadStatus response null"));
                    return;
                }
                String response = "";
                try {
                    response = new String(item.bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ZentaliaLog.logInfo(TAG, "getMvRomDownloadV2Status onSuccess " + response);
                OTAStatus otaStatus = OTAStatus.convert(response);
                // A status-0 reply is accepted only within MAX_REQUEST_TIMEOUT of lBeginTimer.
                // Past that, it reports lastStatus as a failure and returns without scheduling
                // another poll.
                if (otaStatus != null && otaStatus.getStatus() == 0) {
                    if ((System.currentTimeMillis() - lBeginTimer) >= MAX_REQUEST_TIMEOUT) {
                        startTime=System.currentTimeMillis();
                        if (otaListener != null) {
                            otaListener.otaFailed(lastStatus);
                        }
                        return;
                    }
                } else {
                    lBeginTimer = System.currentTimeMillis();
                }
                updateFirmwareStatus(otaStatus);
                // The next poll is scheduled before any finish can run, and it relies on
                // isNotNeedRetry being checked when it runs so that a failure or finish in this
                // pass cancels it.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isNotNeedRetry) {
                            getDeviceUpdateStatus();
                        }
                    }
                }, REQUEST_TIME_INTERVAL);
                // lastStatus is replaced only when the status code changes; within one status,
                // updateUI keeps its progress current.
                if (otaStatus != null && otaStatus.getStatus() != lastStatus.getStatus()) {
                    lastStatus = otaStatus;
                    startTime = System.currentTimeMillis();
                }
            }
        });
    }

    /**
     * After checkNewVerCount attempts, it answers from the cached device status instead of
     * querying again.
     */
    private void retryCheckNewVer() {
        checkNewVerIndex++;
        if (checkNewVerIndex >= checkNewVerCount) {
            if (deviceItem.getDevStatus().hasNewVersion()) {
                if (zentaliaCheckOTAListener != null) {
                    zentaliaCheckOTAListener.result(true);
                }
            } else {
                if (zentaliaCheckOTAListener != null) {
                    zentaliaCheckOTAListener.result(false);
                }
            }
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getDevStatus();
                }
            }, checkDelayTimer);
        }
    }

    /**
     * The timeout and phase logic runs first so that startTime and maxTimeout fit this status
     * before updateUI computes the percentage.
     */
    private void updateFirmwareStatus(OTAStatus otaStatus) {
        if (otaStatus == null) {
            return;
        }
        firmwareUpdateTimeoutWithStatus(otaStatus);
        updateUI(otaStatus);
    }

    private void updateUI(final OTAStatus otaStatus) {
        if (otaStatus == null) {
            return;
        }
        long pastTime = System.currentTimeMillis() - startTime;
        // Elapsed phase time as a share of the budget, capped at 100. For example, 30000 ms of a
        // 240000 ms budget gives 12. While maxTimeout is still the initial large value, the share
        // stays near 0.
        float percent = (pastTime + 0.0f) / maxTimeout;
        percent = percent * 100;
        if (percent > 100) {
            percent = 100;
        }
        int percentInt = (int) percent;
        if (otaStatus.getStatus() == 0) {
            // status 0: nothing to report yet
        } else if (otaStatus.getStatus() == 1) {
            otaStatus.setUpdatePercent(0);
            otaStatus.setRebootPercent(0);
            // A reply whose progress is lower than the stored progress is dropped, so the reported
            // download percentage never goes backwards.
            if (lastStatus == null || otaStatus.getProgress() < lastStatus.getProgress()) return;
            otaStatus.setDownloadPercent(otaStatus.getProgress());
            // Changes the stored lastStatus object itself, so the progress comparison in
            // firmwareUpdateTimeoutWithStatus sees the newest value.
            lastStatus.setProgress(otaStatus.getProgress());
            if (otaListener != null) {
                otaListener.otaStatusUpdated(otaStatus);
            }
        } else if (otaStatus.getStatus() == 3) {
            otaStatus.setDownloadPercent(100);
            otaStatus.setUpdatePercent(percentInt);
            otaStatus.setRebootPercent(0);
            if (otaListener != null) {
                otaListener.otaStatusUpdated(otaStatus);
            }
        } else if (otaStatus.getStatus() == 6) {
            otaStatus.setDownloadPercent(100);
            otaStatus.setUpdatePercent(100);
            otaStatus.setRebootPercent(percentInt);
            if (otaListener != null) {
                otaListener.otaStatusUpdated(otaStatus);
            }
        }
    }

    /**
     * Resets the retry counters, then runs the first status query after checkDelayTimer. A missing
     * device or device status answers false right away.
     */
    public void checkUpdateByDevice(ZentaliaCheckOTAListener zentaliaCheckOTAListener) {
        this.zentaliaCheckOTAListener = zentaliaCheckOTAListener;
        checkNewVerIndex = 0;
        checkNewVerCount = MAX_FAILED_COUNT;
        if (deviceItem == null) {
            if (zentaliaCheckOTAListener != null) {
                zentaliaCheckOTAListener.result(false);
            }
            return;
        }
        if (deviceItem.getDevStatus() == null) {
            if (zentaliaCheckOTAListener != null) {
                zentaliaCheckOTAListener.result(false);
            }
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getDevStatus();
                }
            }, checkDelayTimer);
        }
    }

    /**
     * Entry point for the update; it requires a non-null device status, because it reads the IP
     * and security from it.
     */
    public void firmwareStartUpdate(final ZentaliaOTAListener otaListener) {
        if (deviceItem == null) return;
        this.otaListener = otaListener;
        this.lBeginTimer = System.currentTimeMillis();
        ZentaliaLog.logInfo(TAG, "firmwareStartUpdate targetFWVersion: " + targetFWVersion + "  targetMCUVersion: " + targetMCUVersion);
        RequestItem requestItem = new RequestItem.Builder().ip(deviceItem.getDevStatus().getIP()).security(deviceItem.getDevStatus().getSecurity()).build();
        HttpApiClient.forItem(requestItem).get(RequestUrls.getMvRemoteUpdateStartUrl(requestItem), new DefaultResponseCallback() {
            @Override
            public void onFailure(Exception cause) {
                ZentaliaLog.logInfo(TAG, "getMvRemoteUpdateStart onFailure " + cause.getLocalizedMessage());
                // The timers are reset on failure too, and the failure is reported with
                // lastStatus, which is the idle status 0 if no poll has run.
                startTime = System.currentTimeMillis();
                startDownloadTime = System.currentTimeMillis();
                if (otaListener != null) {
                    otaListener.otaFailed(lastStatus);
                }
            }

            @Override
            public void onSuccess(OkHttpResponseItem item) {
                if (item == null) {
                    onFailure(new Exception("getMvRemoteUpdateStart response null"));
                    return;
                }
                String response = "";
                try {
                    response = new String(item.bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ZentaliaLog.logInfo(TAG, "getMvRemoteUpdateStart onSuccess " + response);
                // Both clocks start when the device accepts the start request, and the status poll
                // loop begins from here.
                startTime = System.currentTimeMillis();
                startDownloadTime = System.currentTimeMillis();
                getDeviceUpdateStatus();
            }
        });
    }
}
