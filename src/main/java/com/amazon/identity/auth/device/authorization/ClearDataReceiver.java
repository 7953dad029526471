/*
 * Broadcast receiver that handles every intent delivered to it the same way, with no check of its
 * action: it logs the action, then passes the context to ServiceDataHelper.clearServiceData.
 */
package com.amazon.identity.auth.device.authorization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.identity.auth.map.device.utils.LogUtils;

public class ClearDataReceiver extends BroadcastReceiver
{
    private static final String TAG = ClearDataReceiver.class.getName();

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        LogUtils.d(TAG, "Package Intent Received. Clearing Service Data. action=" + intent.getAction());

        ServiceDataHelper.clearServiceData(context);
    }
}
