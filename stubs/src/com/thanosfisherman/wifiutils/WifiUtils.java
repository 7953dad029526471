/*
 * Stand-in for WifiUtils (com.thanosfisherman.wifiutils, not served): only the members this project calls, doing the
 * work through Android's WifiManager: switch Wi-Fi on or off, and join an access point picked from a fresh scan.
 */
package com.thanosfisherman.wifiutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.thanosfisherman.wifiutils.utils.SSIDUtils;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionScanResultsListener;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiState.WifiStateListener;

public final class WifiUtils {
    private final Context context;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String password;
    private ConnectionScanResultsListener scanResultsListener;
    private ConnectionSuccessListener successListener;
    private long timeoutMillis = 30_000;
    private BroadcastReceiver receiver;
    private boolean finished;

    private WifiUtils(Context context) {
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    public void disableWifi() {
        wifiManager.setWifiEnabled(false);
    }

    public void enableWifi(WifiStateListener listener) {
        if (wifiManager.isWifiEnabled()) {
            listener.isSuccess(true);
        } else if (!wifiManager.setWifiEnabled(true)) {
            listener.isSuccess(false);
        } else {
            listen(WifiManager.WIFI_STATE_CHANGED_ACTION, () -> {
                if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    unlisten();
                    listener.isSuccess(true);
                }
            });
        }
    }

    /** Joins the access point the listener picks from a scan, with this password. */
    public WifiUtils connectWithScanResult(String password, ConnectionScanResultsListener listener) {
        this.password = password;
        this.scanResultsListener = listener;
        return this;
    }

    public WifiUtils setTimeout(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    public WifiUtils onConnectionResult(ConnectionSuccessListener listener) {
        this.successListener = listener;
        return this;
    }

    public void start() {
        if (!wifiManager.isWifiEnabled() && !wifiManager.setWifiEnabled(true)) {
            finish(ConnectionErrorCode.COULD_NOT_ENABLE_WIFI);
            return;
        }
        handler.postDelayed(() -> finish(ConnectionErrorCode.TIMEOUT_OCCURRED), timeoutMillis);
        listen(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, this::join);
        if (!wifiManager.startScan()) {
            finish(ConnectionErrorCode.COULD_NOT_SCAN);
        }
    }

    private void join() {
        unlisten();
        ScanResult picked = scanResultsListener.onConnectWithScanResult(wifiManager.getScanResults());
        if (picked == null) {
            finish(ConnectionErrorCode.DID_NOT_FIND_NETWORK_BY_SCANNING);
            return;
        }
        int networkId = wifiManager.addNetwork(configurationFor(picked));
        if (networkId == -1 || !wifiManager.enableNetwork(networkId, true)) {
            finish(ConnectionErrorCode.COULD_NOT_CONNECT);
            return;
        }
        String quotedSsid = SSIDUtils.convertToQuotedString(picked.SSID);
        Runnable check = () -> {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && quotedSsid.equals(info.getSSID())) finish(null);
        };
        listen(WifiManager.NETWORK_STATE_CHANGED_ACTION, check);
        wifiManager.reconnect();
        check.run();
    }

    private WifiConfiguration configurationFor(ScanResult scanResult) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = SSIDUtils.convertToQuotedString(scanResult.SSID);
        String capabilities = scanResult.capabilities == null ? "" : scanResult.capabilities;
        if (capabilities.contains("WEP")) {
            config.wepKeys[0] = SSIDUtils.convertToQuotedString(password);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (capabilities.contains("PSK")) {
            config.preSharedKey = SSIDUtils.convertToQuotedString(password);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    /** Tells the listener once: success when errorCode is null. */
    private void finish(ConnectionErrorCode errorCode) {
        if (finished) return;
        finished = true;
        unlisten();
        handler.removeCallbacksAndMessages(null);
        if (successListener == null) return;
        if (errorCode == null) {
            successListener.success();
        } else {
            successListener.failed(errorCode);
        }
    }

    private void listen(String action, Runnable onReceive) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceive.run();
            }
        };
        context.registerReceiver(receiver, new IntentFilter(action));
    }

    private void unlisten() {
        if (receiver == null) return;
        context.unregisterReceiver(receiver);
        receiver = null;
    }
}
