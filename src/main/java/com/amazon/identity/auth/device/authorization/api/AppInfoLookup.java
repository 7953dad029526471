/*
 * Static helpers that log the given string through LogUtils and then hand it and the Context to a
 * new AppInfoFetcher created for that call, so no fetcher state is shared between lookups or
 * between the two checks.
 */
package com.amazon.identity.auth.device.authorization.api;

import android.content.Context;

import com.amazon.identity.auth.device.appid.AppInfoFetcher;
import com.amazon.identity.auth.device.dataobject.AppInfo;

public final class AppInfoLookup
{
    private static final String LOG_TAG;

    private AppInfoLookup() {
    }

    public static AppInfo getAppInfo(final String s, final Context context) {
        com.amazon.identity.auth.map.device.utils.LogUtils.log(AppInfoLookup.LOG_TAG, "getAppInfo for " + s);
        return new AppInfoFetcher().getAppInfo(s, context);
    }

    public static boolean isAPIKeyValid2(final String s, final Context context) {
        com.amazon.identity.auth.map.device.utils.LogUtils.log(AppInfoLookup.LOG_TAG, "isAPIKeyValid for " + s);
        return new AppInfoFetcher().isAPIKeyValid(s, context);
    }

    static {
        // Assigned in the static initializer, so the tag is set before either static method can
        // log with it.
        LOG_TAG = "com.amazon.identity.auth.device.authorization.api.b";
    }
}
