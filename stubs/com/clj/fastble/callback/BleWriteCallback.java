package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * FastBle stand-in (see BleManager): the outcome of one characteristic write.
 */
public abstract class BleWriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
