/*
 * Checks one status reply for the leave poll, where a group of exactly 0 means the device has
 * left. On that reply, the manager's DeviceItem found by the polled device's UPnP uuid takes the
 * new status, the listener is told success, and the poller's loop ends. A failed request is only
 * logged, and the next round tries again.
 */
package com.zentalia.group;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemStatus;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.zentalia.log.SdkLog;
import com.zentalia.request.ZentaliaRequestAction;

class LeaveStatusListener implements ZentaliaRequestAction.IDeviceItemStatusListener {

    final LeavePoller poller;

    LeaveStatusListener(LeavePoller poller) {
        this.poller = poller;
    }

    @Override
    public void onSuccess(DeviceItemStatus status) {
        SdkLog.logInfo(SdkLog.TAG, "leave group success & checkout status success result: group: " + status.getGroup() + ", master_uuid:" + status.getMaster_uuid() + ", status:" + status.toString());

        if (status != null && status.getGroup() == 0) {
            DeviceItem item = WiimuUpnpDeviceManager.me().getDeviceItemByuuid(poller.source.getUpnp_uuid());
            if (item != null) {
                item.setDevStatus(status);
            }

            // The finished check guards against a second success when two in-flight replies both
            // report group 0.
            if (poller.listener != null && !poller.finished) {
                poller.listener.success();
            }
            poller.finished = true;
        }
    }

    @Override
    public void onFailed(Throwable throwable) {
        SdkLog.logInfo(SdkLog.TAG, "leave group success & checkout status failed: "+throwable.getLocalizedMessage());
    }
}
