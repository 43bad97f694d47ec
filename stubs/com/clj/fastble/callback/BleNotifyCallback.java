package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * FastBle stand-in (see BleManager): whether notifications came on, then each value
 * the device notifies.
 */
public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
