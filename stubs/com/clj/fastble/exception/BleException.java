package com.clj.fastble.exception;

/**
 * FastBle stand-in (see BleManager): why a Bluetooth LE operation failed.
 */
public class BleException extends Exception {
    public BleException(String description) {
        super(description);
    }
}
