/*
 * Reports every status as valid without reading the argument.
 */
package app.device.check;

import com.android.wiimu.model.DeviceItemStatus;

public class DeviceStatusChecker {
    public boolean isStatusValid(DeviceItemStatus status) {
        return true;
    }
}
