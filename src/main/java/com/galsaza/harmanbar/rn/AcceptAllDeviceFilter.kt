/*
 * Supplies a device filter whose match returns true for every device, so no scan result is
 * rejected.
 */
package com.galsaza.harmanbar.rn

import com.lp.ble.config.DeviceFilter
import com.lp.ble.protocol.BleDeviceInfo

/** 默认的设备过滤器，接受所有设备。 */
internal object AcceptAllDeviceFilter : DeviceFilter {
    override fun match(deviceInfo: BleDeviceInfo): Boolean {
        return true // 所有设备都通过过滤
    }
}
