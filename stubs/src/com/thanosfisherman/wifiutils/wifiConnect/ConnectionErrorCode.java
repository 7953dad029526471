/* Stand-in for WifiUtils (com.thanosfisherman.wifiutils, not served): only the members this project calls. */
package com.thanosfisherman.wifiutils.wifiConnect;

/** Why joining a network failed. */
public enum ConnectionErrorCode {
    COULD_NOT_ENABLE_WIFI,
    COULD_NOT_SCAN,
    DID_NOT_FIND_NETWORK_BY_SCANNING,
    COULD_NOT_CONNECT,
    TIMEOUT_OCCURRED
}
