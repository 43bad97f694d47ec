package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/**
 * Part of the FastBle stand-in (see BleManager): how a connection goes, on the main thread.
 * onConnectSuccess comes once the services are discovered.
 */
public abstract class BleGattCallback {
    public abstract void onConnectSuccess(BleDevice bleDevice);

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onDisConnected(BleDevice bleDevice);
}
