/*
 * Wraps an SSID in double quotes unless it already begins and ends with one.
 */
package com.thanosfisherman.wifiutils.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public class SSIDUtils {

    /**
     * 双引号包装SSID
     *
     * @param ssid SSID
     * @return 双引号包装后的SSID
     */
    @NonNull
    public static String convertToQuotedString(@NonNull String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return "";
        }
        int lastCharIndex = ssid.length() - 1;
        // A lone quote counts as both ends and is returned unchanged, while home becomes "home".
        return lastCharIndex >= 0 && (ssid.charAt(0) != '"' || ssid.charAt(lastCharIndex) != '"') ? "\"" + ssid + "\"" : ssid;
    }
}
