/*
 * Reads the current Wi-Fi connection through WifiManager and checks whether its BSSID starts with
 * one of a fixed set of prefixes. It also starts a scan and returns the scan results.
 */
package com.android.wiimu.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

public class WiimuWifiScanner {

    public static boolean isWiimuWifi(Context context) {
        WifiInfo info = getCurrentWifiInfo(context);
        if (info == null) {
            return false;
        }

        String bssid = info.getBSSID();
        if (TextUtils.isEmpty(bssid)) {
            return false;
        }

        // The match is case-sensitive, so an upper-case BSSID does not match. Two prefixes are
        // also listed without the leading zero of the first octet.
        if (bssid.startsWith("00:22:6c")
                || bssid.startsWith("00:25:92")
                || bssid.startsWith("0:22:6c")
                || bssid.startsWith("0:25:92")
                || bssid.startsWith("c2:84:7d")) {
            return true;
        }

        return false;
    }

    public static WifiInfo getCurrentWifiInfo(Context context) {
        WifiManager mainWifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        return mainWifi.getConnectionInfo();
    }

    public static List<ScanResult> scanWifi(Context context) {
        WifiManager mainWifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // startScan only asks for a new scan, which runs in the background. getScanResults then
        // returns the latest results available, which may come from an earlier scan.
        mainWifi.startScan();
        return mainWifi.getScanResults();
    }
}
