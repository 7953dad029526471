/* Stand-in for FastBle (com.clj.fastble, not served): written from this project's callers, only the members they use. */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Progress of BleManager.write, delivered on the main thread: one success per packet (1-based), or one failure. */
public abstract class BleWriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
