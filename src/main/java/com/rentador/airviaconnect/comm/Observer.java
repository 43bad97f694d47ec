package com.rentador.airviaconnect.comm;

import com.clj.fastble.data.BleDevice;

/**
 * Told by ObserverManager when a device disconnects.
 */
public interface Observer {
    void disConnected(BleDevice bleDevice);
}
