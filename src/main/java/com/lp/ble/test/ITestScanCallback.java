/*
 * Callback receiving each scanned device description and the end of scanning.
 */
package com.lp.ble.test;

import com.lp.ble.protocol.BleDeviceInfo;

public interface ITestScanCallback {

    void scanResult(BleDeviceInfo bleDeviceInfo);

    void onScanFinished();

}
