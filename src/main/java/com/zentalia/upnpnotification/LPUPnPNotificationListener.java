/*
 * Callback handed a SubscriptionMessage through updateNotification.
 */
package com.zentalia.upnpnotification;

import com.android.wiimu.model.SubscriptionMessage;

public interface LPUPnPNotificationListener {
    void updateNotification(SubscriptionMessage message);
}
