/*
 * Names of the statistics events as plain strings, covering app lifecycle and page stay, device
 * setup and discovery, OTA, network and music service issues, log upload, Bluetooth connection
 * results and direct-link results.
 */
package com.zentalia.statisticslibrary.utils;

public class StatEvents {
    public static String openAppEvent = "openApp";
    public static String backgroundAppEvent = "backgroundApp";
    public static String foregroundAppEvent = "foregroundApp";
    public static String pageStayEvent = "pageStay";

    public static String setupDeviceEvent = "setupDevice";
    public static String discoverDeviceEvent = "discoverDevice";
    public static String otaEvent = "ota";
    public static String networkIssueEvent = "networkIssue";
    public static String musicServiceEvent = "musicService";

    //日志上传用
    public static String uploadLogEvent = "uploadLog";

    //蓝牙连接上报用
    public static String bleConnectFailEvent = "BLEConnectFail";
    /**
     * Unlike the lower-camel names above, the Bluetooth and direct-link names start with a capital
     * letter, and the strings are case-sensitive.
     */
    public static String bleConnectSuccessEvent = "BLEConnectSuccess";

    //直连相关的上报
    public static String directLinkSuccessEvent = "DirectLinkSuccess";
    public static String directLinkFailEvent = "DirectLinkFail";
}
