/* Stand-in for WifiUtils (com.thanosfisherman.wifiutils, not served): only the members this project calls. */
package com.thanosfisherman.wifiutils.wifiState;

/** Told once whether Wi-Fi was switched on. */
public interface WifiStateListener {
    void isSuccess(boolean isSuccess);
}
