/*
 * Checks one status reply for the join poll. The join is confirmed when the device reports a group
 * above 0 and a master uuid equal to target's uuid. On a match, the status is copied into the
 * manager's DeviceItem found by source's UPnP uuid, the listener is told success, and the poller's
 * loop ends. Failed requests are ignored, and the next poll round tries again.
 */
package com.zentalia.group;

import android.util.Log;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemStatus;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.zentalia.request.ZentaliaRequestAction;

class JoinStatusListener implements ZentaliaRequestAction.IDeviceItemStatusListener {

    final JoinPoller poller;

    JoinStatusListener(JoinPoller poller) {
        this.poller = poller;
    }

    @Override
    public void onSuccess(DeviceItemStatus status) {
        Log.i("GroupActivity", "checkoutJoinResult:" + status.getGroup() + "  " + status.getGroup_prefer() + "  " + status.getMaster_uuid() + "  targetuuid:" +
               poller.target.getDevStatus().getUuid());

        if (status != null && status.getGroup() > 0
               && poller.target.getDevStatus().getUuid().equals(status.getMaster_uuid())) {
            DeviceItem item = WiimuUpnpDeviceManager.me().getDeviceItemByuuid(poller.source.getUpnp_uuid());
            if (item != null) {
                item.setDevStatus(status);
            }

            // The finished check stops success from firing twice when replies from overlapping
            // requests both match.
            if (poller.listener != null && !poller.finished) {
                poller.listener.success();
            }
            poller.finished = true;
        }
    }

    @Override
    public void onFailed(Throwable throwable) {
    }
}
