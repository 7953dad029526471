/* Stand-in for FastBle (com.clj.fastble, not served): written from this project's callers, only the members they use. */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Result of BleManager.notify and then every notification, delivered on the main thread. */
public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
