/*
 * String constants for statistics: map keys used by StatisticsUtils.buildPayloadMap, severity
 * level values and event names.
 */
package com.lp.ble.statistic;

public class StatisticKeys {

    /**
     * buildPayloadMap fills module, level and payload; this action key is not among them.
     */
    public static final String KEY_ACTION = "action";
    public static final String KEY_MODULE = "module";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_PAYLOAD = "payload";

    /**
     * Candidate values for the level entry.
     */
    public static final String LEVEL_INFO = "INFO";
    public static final String LEVEL_WARNING = "WARNING";
    public static final String LEVEL_ERROR = "ERROR";

    /**
     * Event names; buildPayloadMap stores such a name under the module key.
     */
    public static final String EVENT_CONNECT_SUCCESS = "BLEConnectSuccess";
    public static final String EVENT_CONNECT_FAIL = "BLEConnectFail";
    public static final String EVENT_START_SEARCH = "startSearch";

    public static final String EVENT_START_CONNECT_BLE = "startConnectBLE";
    public static final String EVENT_NO_BLE_SERVICE = "noBLEService";
    public static final String EVENT_NO_BLE_CHARACTERISTICS = "noBLECharacteristics";

    public static final String EVENT_START_CONNECT_WIFI = "startConnectWiFi";
    public static final String EVENT_SEND_CONNECT_FAIL = "sendConnectFail";
    public static final String EVENT_CONNECT_WIFI_SUCCESS = "connectWiFiSuccess";
    public static final String EVENT_CONNECT_WIFI_FAIL = "connectWiFiFail";

    public static final String EVENT_WIFI_CONNECTED = "WiFiConnected";
    public static final String EVENT_WIFI_TIMEOUT = "WiFiTimeout";

}
