package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

/**
 * Part of the FastBle stand-in (see BleManager): each device a scan finds, on the main thread.
 */
public abstract class BleScanCallback {
    public abstract void onScanned(BleDevice bleDevice);
}
