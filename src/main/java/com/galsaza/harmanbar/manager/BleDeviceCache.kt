/*
 * Keeps discovered BLE devices keyed by MAC in a concurrent map, and tracks as lastDevice the
 * device whose MAC is saved in preferences as the last selection.
 */
package com.galsaza.harmanbar.manager

import com.lp.ble.protocol.BleDeviceInfo
import com.galsaza.harmanbar.utils.SpUtil
import java.util.concurrent.ConcurrentHashMap

// BLE设备缓存管理：保存发现的设备并跟踪上次选择，提供查询/新增/选中功能
object BleDeviceCache {
    val instance: BleDeviceCache get() = this
    val devices = ConcurrentHashMap<String, BleDeviceInfo>()
    var lastDevice: BleDeviceInfo? = null
        private set

    fun getDevice(mac: String): BleDeviceInfo? = devices[mac]

    fun putDevice(mac: String, device: BleDeviceInfo) {
        devices[mac] = device
        // A device added after its MAC was selected becomes lastDevice here, so selection and
        // discovery can happen in either order.
        if (SpUtil.getString("LAST_BLE_MAC", "") == mac) {
            lastDevice = device
        }
    }

    fun selectLastDevice(mac: String) {
        SpUtil.putString("LAST_BLE_MAC", mac)
        devices[mac]?.let {
            lastDevice = it
        }
    }
}
