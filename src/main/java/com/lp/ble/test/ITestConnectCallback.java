/*
 * Callback for reporting progress of a test connection, from setup start to success.
 */
package com.lp.ble.test;

import com.lp.ble.protocol.BleDeviceInfo;

public interface ITestConnectCallback {

    void startSetup();

    void startDiscoverServices();

    void serviceDiscovered();

    void setupSuccessful(BleDeviceInfo bleDeviceInfo);

    void connectionSuccessful();

}
