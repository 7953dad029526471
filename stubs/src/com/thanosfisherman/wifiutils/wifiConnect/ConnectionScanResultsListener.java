/* Stand-in for WifiUtils (com.thanosfisherman.wifiutils, not served): only the members this project calls. */
package com.thanosfisherman.wifiutils.wifiConnect;

import android.net.wifi.ScanResult;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/** Picks the access point to join from a scan; null joins none. */
public interface ConnectionScanResultsListener {
    @Nullable
    ScanResult onConnectWithScanResult(@NonNull List<ScanResult> scanResults);
}
