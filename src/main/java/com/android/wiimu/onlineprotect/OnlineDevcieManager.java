/*
 * Keeps the shared online-device map and starts or stops a daemon UpdateDeviceThread that
 * refreshes reachable devices.
 */
package com.android.wiimu.onlineprotect;

import java.util.concurrent.ConcurrentHashMap;

public class OnlineDevcieManager {
    /**
     * SearchOffLineDeviceThread looks it up by IP and writes its entries into the history file.
     */
    public static ConcurrentHashMap<String, String> onlineDevMap = new ConcurrentHashMap<String, String>();

    private SearchOffLineDeviceThread deviceSearchThread;//离线设备的搜索
    private UpdateDeviceThread updateThread;

    private void startSearchOffLineDeviceThread() {
        deviceSearchThread = new SearchOffLineDeviceThread();
        deviceSearchThread.setDaemon(true);
        deviceSearchThread.start();
    }

    private void startUpdateThread() {
        updateThread = new UpdateDeviceThread();
        // A daemon thread, so it does not keep the process alive.
        updateThread.setDaemon(true);
        updateThread.start();
    }

    private void stopSearchThread() {
        if (deviceSearchThread != null) {
            deviceSearchThread.stopWork();
        }
    }

    private void stopUpdateThread() {
        if (updateThread != null) {
            updateThread.stopPingTimer();
            // Dropped because its executor is shut down and cannot be reused; the next startWork
            // builds a new thread.
            updateThread = null;
        }
    }

    public void startWork() {
        startUpdateThread();
    }

    public void stopWork() {
        stopUpdateThread();
    }

}
