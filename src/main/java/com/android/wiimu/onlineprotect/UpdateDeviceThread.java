/*
 * Every 5 s it checks whether the descriptor host of each registered remote device with a UDN is
 * reachable, and refreshes that device's registry entry when the host answers. run starts the
 * schedule on a two-thread ScheduledThreadPoolExecutor, and doPing submits one ping per device to
 * that same executor. stopPingTimer shuts the executor down, after which this instance cannot be
 * started again.
 */
package com.android.wiimu.onlineprotect;

import com.android.wiimu.app.ZentaliaManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;

public class UpdateDeviceThread extends Thread {
    private Timer pingTimer;
    private ScheduledExecutorService scheduledExecutorService;
    private ExecutorService executorService;
    private ExecutorService pool;
    private final int bScheduleExt = 1;

    public UpdateDeviceThread() {
        // These two threads serve both the periodic task and every ping, and each ping may block
        // for up to 3 s.
        scheduledExecutorService = new ScheduledThreadPoolExecutor(2);
    }

    private void doPing() {
        if (ZentaliaManager.getInstance().getWiimuUpnpTemplate() != null) {
            Iterator<RemoteDevice> iterator = ZentaliaManager.getInstance().getWiimuUpnpTemplate().getUpnpService().getRegistry().getRemoteDevices().iterator();
            while (iterator.hasNext()) {
                try {
                    RemoteDevice renderDevice = iterator.next();
                    if (renderDevice.getIdentity().getUdn() != null) {
                        String ip = renderDevice.getIdentity().getDescriptorURL().getHost();
                        // PingThread runs as a plain Runnable on the executor; it is never started
                        // as a thread of its own.
                        scheduledExecutorService.execute(new PingThread(ip, renderDevice.getIdentity()));
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    private void startPingTimer() {

        // Runs at once and then every 5 s until stopPingTimer shuts the executor down.
        scheduledExecutorService.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {

                        ZentaliaManager.getInstance().isAppOnForeground();
                        // Exceptions are swallowed because one escaping a fixed-rate task would
                        // cancel all later runs.
                        try {
                            doPing();
                        } catch (Exception e) {
                        }
                    }
                },
                0,
                5000,
                TimeUnit.MILLISECONDS
        );
    }

    @Override
    public void run() {
        // Returns at once; the executor's threads do the pinging.
        startPingTimer();
    }

    public void stopPingTimer() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
        // After shutdown the periodic task stops; pings already submitted still run.
        scheduledExecutorService.shutdown();
    }

    private class PingThread extends Thread {
        private String ip;
        private RemoteDeviceIdentity identity;

        public PingThread(String ip, RemoteDeviceIdentity identity) {
            this.ip = ip;
            this.identity = identity;
        }

        private boolean ping(String ipAddress) {
            boolean status = false;
            try {
                InetAddress inetAddress = InetAddress.getByName(ipAddress);
                status = inetAddress.isReachable(3000);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        public void run() {

            try {
                if (ping(ip)) {//在线
                    // Only reachable hosts are refreshed; unreachable ones get no update.
                    ZentaliaManager.getInstance().getWiimuUpnpTemplate().getUpnpService().getRegistry().update(identity);
                }
            } catch (Exception e) {

            }
        }
    }
}
