/* Stand-in for FastBle (com.clj.fastble, not served): written from this project's callers, only the members they use. */
package com.clj.fastble.exception;

/** A failure that is not a GATT status: a refused request, a missing service or characteristic, bad input. */
public class OtherException extends BleException {
    public OtherException(String description) {
        super(description);
    }
}
