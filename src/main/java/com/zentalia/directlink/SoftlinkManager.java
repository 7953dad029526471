/*
 * Connects a device to a chosen access point through SoftlinkPresenter, then watches for the
 * device to reappear. connectAp stores the target device and access point and turns the
 * presenter's three outcomes into DefaultResponseCallback calls. fetchApList asks the same
 * presenter for the device's scan list. startCertifiedWatch runs a WifiWatcher thread that reads
 * the stored device and access point, so connectAp must have stored them first. One process-wide
 * instance, which holds the application context, serves all callers.
 */
package com.zentalia.directlink;

import android.content.Context;
import android.text.TextUtils;

import com.android.wiimu.NotProguard;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.softlink.modle.ApScanItem;
import com.android.wiimu.softlink.presenter.IAplistListener;
import com.android.wiimu.softlink.presenter.SoftlinkPresenter;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.android.wiimu.utils.ByteIntConverter;
import com.android.wiimu.utils.WiimuDeviceUtils;
import com.android.wiimu.utils.WiimuWifiScanner;
import com.zentalia.network.DefaultResponseCallback;
import com.zentalia.network.OkHttpResponseItem;

import java.util.List;

@NotProguard
public class SoftlinkManager {
    /**
     * Created lazily under double-checked locking; later getInstance calls ignore their context
     * argument.
     */
    private static SoftlinkManager instance;
    Context context;
    /**
     * At most one watcher is referenced; startWatcher interrupts and replaces the previous one.
     */
    WifiWatcher watcher = null;
    private ApScanItem apScanItem;
    private DeviceItem deviceItem;
    /**
     * The watcher thread reads this field each time it reports, rather than capturing it at start.
     */
    private ICertifiedConnectionListener certListener = null;

    private SoftlinkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SoftlinkManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SoftlinkManager.class) {
                if (instance == null) {
                    instance = new SoftlinkManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Cancels only the presenter's connection attempt; a running WifiWatcher keeps polling.
     */
    public void cancelConnect() {
        SoftlinkPresenter.cancel();
    }

    /**
     * A null device, a device without status or a null access point returns silently, so the
     * callback is never invoked in those cases.
     */
    public void connectAp(DeviceItem deviceItem, ApScanItem apScanItem, String password, DefaultResponseCallback callback) {
        if (deviceItem == null || deviceItem.getDevStatus() == null) {
            return;
        }
        if (apScanItem == null) {
            return;
        }
        // Stored before connecting because the watcher later compares against this access point's
        // SSID and looks up this device's UPnP uuid.
        this.deviceItem = deviceItem;
        this.apScanItem = apScanItem;
        SoftlinkPresenter.connectAp(password, apScanItem, new SoftlinkPresenter.IConnectListener() {
            @Override
            public void connectTimeout() {
                if (callback != null) {
                    callback.onFailure(new Exception("connect timeout"));
                }
            }

            @Override
            public void connectSuccess(DeviceItem device) {
                if (callback != null) {
                    // Success carries no device data to the caller: the response body holds only
                    // the bytes of the word Success.
                    OkHttpResponseItem openResponseItem = new OkHttpResponseItem();
                    openResponseItem.bytes = "Success".getBytes();
                    callback.onSuccess(openResponseItem);
                }
            }

            @Override
            public void connectFailure() {
                if (callback != null) {
                    callback.onFailure(new Exception("connect failure"));
                }
            }
        });
    }

    /**
     * Precondition: deviceItem and its status must be non-null. An empty IP returns without
     * calling the callback.
     */
    public void fetchApList(DeviceItem deviceItem, IAplistListener callback) {
        if (TextUtils.isEmpty(deviceItem.getDevStatus().getIP())) {
            return;
        }
        // Set before getApList, which takes no device argument of its own.
        SoftlinkPresenter.setDeviceItem(deviceItem);
        SoftlinkPresenter.getApList(new IAplistListener() {
            @Override
            public void onSuccess(List<ApScanItem> arrayList) {
                if (callback != null) {
                    callback.onSuccess(arrayList);
                }
            }

            @Override
            public void onFailed(Exception e) {
                if (callback != null) {
                    callback.onFailed(e);
                }
            }
        });
    }

    /**
     * Call only after connectAp has stored a device and access point, because the watcher
     * dereferences both.
     */
    public void startCertifiedWatch(ICertifiedConnectionListener listener) {
        this.certListener = listener;
        startWatcher();
    }

    /**
     * Replaces any running watcher; the interrupt ends the old watcher's loop at its next sleep.
     */
    private void startWatcher() {
        if (watcher != null) {
            watcher.interrupt();
            watcher = null;
        }
        watcher = new WifiWatcher();
        watcher.setRunning(true);
        watcher.start();
    }

    public boolean isWiimuWifi() {
        return WiimuWifiScanner.isWiimuWifi(context);
    }

    // Polls until the phone is on the chosen AP and the device shows up again via UPnP.
    class WifiWatcher extends Thread {

        private boolean running = true;

        /**
         * Worked example: if the phone reaches the AP 20 s into the watch, the device has until
         * about 80 s to appear.
         */
        private static final int TIMEOUT_MS = 60000;

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            super.run();
            // Empties the UPnP device manager before polling, so the uuid lookup below starts from
            // an empty list.
            WiimuUpnpDeviceManager.me().clearAll();
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt, such as startWatcher replacing this thread, ends the watch with no
                // listener callback.
                return;
            }
            long startTime = System.currentTimeMillis();
            boolean onTargetAp = false;
            while (running) {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                // The 60 s timeout counts from the start of the watch until the phone is on the
                // target AP, and from then on from its arrival there; it ends the watch with or
                // without a listener.
                if (System.currentTimeMillis() - startTime > TIMEOUT_MS) {
                    if (SoftlinkManager.this.certListener != null) {
                        SoftlinkManager.this.certListener.onTimeout();
                    }
                    return;
                }
                // Quotes are stripped from the current SSID so it can match the converted
                // access-point name.
                String wifiName = WiimuDeviceUtils.makeSSIDNoneQuoted(WiimuWifiScanner.getCurrentWifiInfo(context).getSSID());
                // The stored SSID goes through ByteIntConverter before the comparison.
                String apName = ByteIntConverter.convertHex2GBK(apScanItem.SSID);
                // While the phone is on any other network, onFailed fires on every 2.5 s poll, so
                // a listener may see about 24 failures before onTimeout.
                if (!wifiName.equals(apName)) {
                    if (SoftlinkManager.this.certListener != null) {
                        SoftlinkManager.this.certListener.onFailed();
                    }
                    continue;
                }
                if (!onTargetAp) {
                    onTargetAp = true;
                    startTime = System.currentTimeMillis();
                }
                // Keeps polling until a device with the uuid stored by connectAp appears in the
                // UPnP manager.
                DeviceItem item = WiimuUpnpDeviceManager.me().getDeviceItemByuuid(deviceItem.getUpnp_uuid());
                if (item == null) {
                    continue;
                }
                // Ending the loop here means onSuccess fires once per watch.
                running = false;
                if (SoftlinkManager.this.certListener != null) {
                    SoftlinkManager.this.certListener.onSuccess();
                }
            }

        }
    }
}
