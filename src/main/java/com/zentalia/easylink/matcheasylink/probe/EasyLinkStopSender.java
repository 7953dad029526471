/*
 * Sends one HTTP GET telling a device to stop answering EasyLink pairing. It picks the URL scheme
 * and the HTTP client from the security mode that ResponseParser read from the device's SERVER
 * line, and only logs the outcome.
 */
package com.zentalia.easylink.matcheasylink.probe;

import android.text.TextUtils;

import com.zentalia.easylink.EasylinkLog;
import com.zentalia.network.DefaultResponseCallback;
import com.zentalia.network.NewCertHttpClient;
import com.zentalia.network.OkHttpResponseItem;
import com.zentalia.network.OldCertHttpClient;
import com.zentalia.network.PlainHttpApiClient;

/**
 * http 方式：请求小机的easylink-Status,状态
 */
public class EasyLinkStopSender {


    public static void sendStopRequest(String ip, String mode) {
        if (TextUtils.isEmpty(ip))
            return;
        final String USAGE_TO_STOP_LINK = "httpapi.asp?command=EasyLinkResponseStop";
        String url;
        if ("http".equalsIgnoreCase(mode)) {
            url = "http://";
        } else {
            url = "https://";
        }
        url = url + ip + "/" + USAGE_TO_STOP_LINK;
        // https 3.0 / https 2.0 用新的, https 用旧的, 其余用 http
        ("https 3.0".equalsIgnoreCase(mode) || "https 2.0".equalsIgnoreCase(mode)
                ? NewCertHttpClient.getInstance()
                : "https".equalsIgnoreCase(mode) ? OldCertHttpClient.getInstance() : PlainHttpApiClient.getInstance())
                .get(url, new DefaultResponseCallback() {
            @Override
            public void onFailure(Exception e) {
                EasylinkLog.logVerbose("EasyLinkResponseStop onFailure: " + e.getLocalizedMessage());
            }

            @Override
            public void onSuccess(OkHttpResponseItem item) {
                // A null item is logged through onFailure like a network error instead of being
                // dereferenced.
                if (item == null) {
                    onFailure(new Exception("err"));
                    return;
                }
                String content = new String(item.bytes);
                EasylinkLog.logVerbose("EasyLinkResponseStop onSuccess: " + content);
            }
        });
    }
}
