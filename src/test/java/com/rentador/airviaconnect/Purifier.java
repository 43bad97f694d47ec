package com.rentador.airviaconnect;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays the purifier on Robolectric's Bluetooth shadows: service fff0 with fff1 (notify) and fff2
 * (write). It keeps each byte the app writes to fff2, in hex, and sends frames on fff1.
 */
class Purifier {
    final BluetoothDevice device;
    final BleDevice bleDevice;
    final List<String> writes = new ArrayList<>();
    final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
            UUID.fromString(OperationPresenter.UUID_NOTIFY), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    final BluetoothGattDescriptor config = new BluetoothGattDescriptor(
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
    BluetoothGatt gatt;

    Purifier(String address, String name) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        bleDevice = new BleDevice(device);
        final BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(OperationPresenter.UUID_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify.addDescriptor(config);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString(OperationPresenter.UUID_WRITE), BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                writes.add(String.format("%02X", value[0]));
                return super.setValue(value);
            }
        });
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            ShadowBluetoothGatt shadow = shadowOf(newGatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
        });
    }

    /** A purifier that BleManager has connected, as the launcher leaves it. */
    static Purifier connected() {
        Purifier purifier = new Purifier("00:11:22:33:44:55", "Purifier");
        BleManager.getInstance().connect(RuntimeEnvironment.getApplication(), purifier.bleDevice, new BleGattCallback() {
            @Override
            public void onConnectSuccess(BleDevice bleDevice) {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            @Override
            public void onDisConnected(BleDevice bleDevice) {
            }
        });
        purifier.setConnected(true);
        return purifier;
    }

    void setConnected(boolean connected) {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a frame EF cmd len payload... xor FE. */
    void report(int command, int... payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) 0xEF;
        frame[1] = (byte) command;
        frame[2] = (byte) payload.length;
        byte checksum = (byte) (command ^ payload.length);
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = (byte) payload[i];
            checksum ^= (byte) payload[i];
        }
        frame[frame.length - 2] = checksum;
        frame[frame.length - 1] = (byte) 0xFE;
        send(frame);
    }

    void send(byte... frame) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, frame);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
