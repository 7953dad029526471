/*
 * Static helpers that build device request URLs by appending a command name to
 * HttpApiClient.buildBaseUrl for the given RequestItem, sometimes with an argument after a colon.
 * They keep no state; ZentaliaRequestAction picks one per request and passes the result to
 * HttpApiClient.
 */
package com.zentalia.request;

import com.android.wiimu.NotProguard;
import com.zentalia.network.HttpApiClient;

/**
 * @description HTTP请求地址
 */
@NotProguard
public class RequestUrls {
    public static String getUngroupUrl(RequestItem requestItem) {
        return HttpApiClient.buildBaseUrl(requestItem) + "multiroom:Ungroup";
    }

    /**
     * The int mode is appended in decimal form, e.g. mode 1 gives "setTVSDebugMode:1".
     */
    public static String getTvsDebugModeUrl(RequestItem requestItem, int mode) {
        return HttpApiClient.buildBaseUrl(requestItem) + "setTVSDebugMode:" + mode;
    }

    /**
     * The slave IP follows "multiroom:SlaveKickout:" directly, and no check is made that it is
     * non-empty.
     */
    public static String getSlaveKickoutUrl(RequestItem requestItem, String slaveDevIp) {
        return HttpApiClient.buildBaseUrl(requestItem) + "multiroom:SlaveKickout:" + slaveDevIp;
    }

    public static String getMvRemoteUpdateStartUrl(RequestItem requestItem) {
        return HttpApiClient.buildBaseUrl(requestItem) + "getMvRemoteUpdateStart";
    }

    /**
     * cmd is appended with no separator or escaping, so the caller must supply the whole command
     * text, including any colons and arguments.
     */
    public static String getCommandUrl(RequestItem requestItem, String cmd) {
        return HttpApiClient.buildBaseUrl(requestItem) + cmd;
    }

    public static String getMvRemoteUpdateStatusUrl(RequestItem requestItem) {
        return HttpApiClient.buildBaseUrl(requestItem) + "getMvRemoteUpdateStatus";
    }

    /**
     * The name is concatenated unchanged; this method does no escaping.
     */
    public static String getSetDeviceNameUrl(RequestItem requestItem, String name) {
        return HttpApiClient.buildBaseUrl(requestItem) + "setDeviceName:" + name;
    }

    public static String getMvRomBurnPercentUrl(RequestItem requestItem) {
        return HttpApiClient.buildBaseUrl(requestItem) + "getMvRomBurnPrecent";
    }

    /**
     * hexName is appended as given; this method does no hex conversion itself.
     */
    public static String getSetHexDeviceNameUrl(RequestItem requestItem, String hexName) {
        return HttpApiClient.buildBaseUrl(requestItem) + "setHexDeviceName:" + hexName;
    }

    public static String getMvRomDownloadStatusUrl( RequestItem requestItem) {
        return HttpApiClient.buildBaseUrl(requestItem) + "getMvRomDownloadStatus";
    }

    public static String getMvRomDownloadV2StatusUrl(RequestItem requestItem) {
        return HttpApiClient.buildBaseUrl(requestItem) + "getMvRomDownloadV2Status";
    }

    public static String getNetworkUrl(RequestItem requestItem) {
        return HttpApiClient.buildBaseUrl(requestItem) + "getNetwork";
    }

    public static String getSlaveListUrl(RequestItem requestItem ) {
        return HttpApiClient.buildBaseUrl(requestItem) + "multiroom:getSlaveList";
    }

    public static String getStatusExUrl( RequestItem requestItem) {
        return HttpApiClient.buildBaseUrl(requestItem) + "getStatusEx";
    }

    public static String getTvsDevInfoUrl( RequestItem requestItem) {
        return HttpApiClient.buildBaseUrl(requestItem) + "getTvsDevInfo";
    }

    public static String getSetTvsClientIdUrl(RequestItem requestItem) {
        return HttpApiClient.buildBaseUrl(requestItem) + "setTvsClientID";
    }

    public static String getTvsLogoutUrl(RequestItem requestItem) {
        return HttpApiClient.buildBaseUrl(requestItem) + "TvsLogout";
    }

    public static String getTvsStateUrl(RequestItem requestItem) {
        return HttpApiClient.buildBaseUrl(requestItem) + "TvsState";
    }
}
