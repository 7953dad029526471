/*
 * Turns Android Wi-Fi broadcasts into calls on an IWifiCallback given at construction. onReceive
 * dispatches on the intent action. A network-state change to DISCONNECTED calls wifiDisconnected,
 * and a change to CONNECTED calls wifiConnected with the SSID taken from the broadcast's WifiInfo.
 */
package com.zentalia.bonjour.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiReceiver extends BroadcastReceiver {
    private static final String TAG = "LPServiceManager";
    /**
     * May be null; every call on it is guarded.
     */
    private IWifiCallback iWifiCallback;

    public WifiReceiver(IWifiCallback iWifiCallback) {
        this.iWifiCallback = iWifiCallback;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                handlerConnectivityAction(intent);
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                handlerWifiConnectState(intent);
                break;
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                handlerWifiState(intent);
                break;
            default:
                break;
        }
    }

    private void handlerConnectivityAction(Intent intent) {

    }

    /**
     * Only DISCONNECTED and CONNECTED are acted on, so intermediate states such as CONNECTING are
     * ignored. A broadcast without NetworkInfo is dropped.
     */
    private void handlerWifiConnectState(Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo == null) {
            return;
        }
        if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
            if (iWifiCallback != null) {
                iWifiCallback.wifiDisconnected();
            }
        } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
            // A CONNECTED broadcast that lacks the WifiInfo extra produces no callback at all.
            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            if (wifiInfo != null) {
                // Passed on as WifiInfo returns it, so any surrounding double quotes are kept.
                String ssid = wifiInfo.getSSID();
                if (iWifiCallback != null) {
                    iWifiCallback.wifiConnected(ssid);
                }
            }
        }
    }


    private void handlerWifiState(Intent intent) {
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
    }

}
