/*
 * Shared string keys and values: event type names dispatched by the observers, storage keys, log
 * levels, the platform tag given to the signing interceptor, and fixed service endpoints.
 */
package com.zentalia.statisticslibrary.utils;

import android.os.Environment;

public class Constants {
    public static final String DIRECT_LINK_FAIL ="DirectLinkFail";
    public static final String DIRECT_LINK_SUCCESS  ="DirectLinkSuccess";
    public static final String BLE_CONNECT_FAIL = "BLEConnectFail";

    public static final String BLE_CONNECT_SUCCESS = "BLEConnectSuccess";
    /**
     * Matched by both lifecycle observers to produce enterForeground and enterBackground commands.
     */
    public static final String DIRECTLINK_FORE_EVENT = "DIRECTLINK_FORE";
    public static final String DIRECTLINK_BACK_EVENT = "DIRECTLINK_BACK";
    /**
     * Each BP_ value minus its BP_ prefix is the command name PairingProgressObserver reports.
     */
    public static final String BP_SSDP_FOUND = "BP_SSDPFound";
    public static final String BP_MDNS_FOUND = "BP_mDNSFound";
    public static final String BP_GET_STATUS_START = "BP_getStatusStart";
    public static final String BP_GET_STATUS_RETRY = "BP_getStatusRetry";
    public static final String BP_GET_STATUS_SUCCESS = "BP_getStatusSuccess";

    public static final String DIRECTLINK_VERSION = "DIRECTLINK_VERSION";
    public static final String BLE_VERSION = "BLE_VERSION";
    /**
     * Passed to RequestSigningInterceptor by the device-info and log uploads.
     */
    public static final String PLATFORM ="android";

    /**
     * Equals android.util.Base64.NO_WRAP, the flag with which records are encoded.
     */
    public static final int FLAG_NO_WRAP = 2;
    public static final int FLAG_DEFAULT = 1;

    public static final String EVENT_CONFIG_KEY = "EVENT_CONFIG";
    public static final String LOCAL_CONFIG_KEY = "LOCAL_CONFIG";
    public static final String UUID_KEY = "UUID_KEY";

    public static final String AWS_MSG_KEY = "AWS_MSG";
    public static final String OPTION_DEVICE_UID_KEY = "OPTION_DEVICE_UID";

    public static final String NEED_LEVEL_KEY = "NEED_LEVEL";
    public static final String SDK_VERSION_KEY = "SDK_VERSION";

    /**
     * Posting targets of uploadDeviceInfo and uploadLog respectively.
     */
    public static final String DEVICE_INFO_URL = "https://api.statsvc.example/datav2/app/device/info";
    public static final String LOG_UPLOAD_URL = "https://api.statsvc.example/datav2/log/upload";
    public static final String APP_CONFIG_URL = "https://cloudtest.statsvc.example/config/appConfig";
    public static final String FILE_PATH_KEY = "FILE_PATH";
    public static final String EMAIL_MSG_KEY = "EMAIL_MSG";

    public static final String CONFIRMATION_ID_KEY = "confirmationID";
    public static final String DOWNLOAD_URL_KEY = "downloadUrl";

    /**
     * Level strings; the observers write the same INFO text as a literal instead of using
     * LEVEL_INFO.
     */
    public static final String LEVEL_INFO ="INFO";
    public static final String LEVEL_DEBUG ="DEBUG";
    public static final String LEVEL_WARNING ="WARNING";
    public static final String LEVEL_ERROR ="ERROR";
    public static final String STATISTICS_TAG ="STATISTICS_TAG";

    /**
     * Evaluated once, when the class is first loaded, so it reflects the storage directory at that
     * moment.
     */
    public static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

}
