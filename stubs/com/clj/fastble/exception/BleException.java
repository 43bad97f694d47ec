package com.clj.fastble.exception;

/**
 * Part of the FastBle stand-in (see BleManager): why a Bluetooth LE operation failed.
 */
public class BleException extends Exception {
    public BleException(String description) {
        super(description);
    }
}
