/* Stand-in for FastBle (com.clj.fastble, not served): written from this project's callers, only the members they use. */
package com.clj.fastble.exception;

/** Why a Bluetooth LE operation failed. */
public class BleException extends Exception {
    private final String description;

    public BleException(String description) {
        super(description);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
