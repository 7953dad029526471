/* Stand-in for FastBle (com.clj.fastble, not served): written from this project's callers, only the members they use. */
package com.clj.fastble.callback;

import android.bluetooth.BluetoothGatt;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/** Connection events of BleManager.connect, delivered on the main thread. */
public abstract class BleGattCallback {
    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    /** Connected and services discovered. */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /** The link ended: isActiveDisConnected when BleManager.disconnect ended it. */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
