/*
 * Wraps one BluetoothDevice, which is all it writes to and reads from a Parcel.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * FastBle stand-in (see BleManager): a Bluetooth LE device, passed between screens as
 * a Parcelable. Its key is the device's address.
 */
public class BleDevice implements Parcelable {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    public String getKey() {
        // Only the address here; FastBle's key puts the device name before it.
        return device.getAddress();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel source) {
            return new BleDevice(source.readParcelable(BluetoothDevice.class.getClassLoader()));
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
