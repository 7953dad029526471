/*
 * Callbacks that report each phase's progress, a verified success with the current device, or a
 * failure.
 */
package com.zentalia.ota2.presenter;

import com.android.wiimu.model.DeviceItem;
import com.zentalia.ota2.model.OTAStatus;

public interface ZentaliaOTAListener {
    void otaStatusUpdated(final OTAStatus otaStatus);

    void otaSuccess(final DeviceItem deviceItem);

    void otaFailed(OTAStatus otaStatus);
}
