/*
 * Single-method predicate deciding whether a parsed scanned device description is accepted.
 */
package com.lp.ble.config;

import com.lp.ble.protocol.BleDeviceInfo;

public interface DeviceFilter {
    boolean match(BleDeviceInfo bleDeviceInfo);
}
