/*
 * Builds device command URLs for SoftlinkPresenter: the base URL from HttpApiClient followed by a
 * colon-separated command string.
 */
package com.android.wiimu.softlink.presenter;

import com.android.wiimu.softlink.modle.ApScanItem;
import com.android.wiimu.utils.ByteIntConverter;
import com.zentalia.network.HttpApiClient;
import com.zentalia.request.RequestItem;

public class SoftlinkUrl {
    /**
     * When Encry is "NONE", auth is OPEN and the password is sent empty. Otherwise the password's
     * default-charset bytes go through ByteIntConverter.bytesToHexString, and the access point's
     * own Encry and Auth are used. chext is always 1.
     */
    public static String wlanConnectApEx(RequestItem requestItem, String pwd, ApScanItem apScan) {
        String ssid = apScan.SSID;
        int channel = apScan.Channel;
        String pwdHex = "";
        String ch = "" + channel;
        String encry = "NONE";
        String auth;
        if (apScan.Encry.equals("NONE")) {
            auth = "OPEN";
        } else {
            pwdHex = ByteIntConverter.bytesToHexString(pwd.getBytes());
            encry = apScan.Encry;
            auth = apScan.Auth;
        }
        String command = "wlanConnectApEx:ssid=" + ssid + ":ch=" + ch + ":auth=" + auth + ":encry=" + encry + ":pwd=" + pwdHex
                + ":chext=1";
        return HttpApiClient.buildBaseUrl(requestItem) + command;
    }

    /**
     * A plain command with no parameters.
     */
    public static String wlanGetApListEx(RequestItem requestItem) {
        return HttpApiClient.buildBaseUrl(requestItem) + "wlanGetApListEx";
    }


}
