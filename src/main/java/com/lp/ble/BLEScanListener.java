/*
 * Callback for BLE scan results, plus the status codes that BLEManager.checkBluetoothState
 * returns, where NONE means every check passed.
 */
package com.lp.ble;

import com.lp.ble.protocol.BleDeviceInfo;

public interface BLEScanListener {
    int NONE = 0;
    int ERROR_FEATURE_BLUETOOTH_LE = 1;
    int ERROR_BLUETOOTH_SERVICE = 2;
    int ERROR_BLUETOOTH_DISABLED = 3;
    int ERROR_OS_VERSION = 4;
    int ERROR_PARAM = 5;
    /**
     * 蓝牙设备扫描结果
     */
    void onScanResult(BleDeviceInfo bleDevice);

    /**
     * 扫描结束
     */
    void onScanFinished();

    /**
     * onScanFailed
     */
    void onScanFailed(int errcode);
}
