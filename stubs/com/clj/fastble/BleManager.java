/*
 * Keeps one Connection per device address, each acting as the BluetoothGattCallback of its own
 * GATT. A new connect to the same address closes the earlier GATT. Until the GATT answers, notify,
 * stopNotify and write find the characteristic on a connected GATT only and hold a callback for
 * each characteristic UUID. A failed state change or discovery closes the GATT and drops the
 * connection, ending in onDisConnected or onConnectFail on the main thread.
 */
package com.clj.fastble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the FastBle library, which no package registry serves: only the members this app
 * calls, doing the work through Android's Bluetooth LE API with one BluetoothGatt per connected
 * device. Write and notify outcomes come on the GATT's thread, scan and connection ones on the main.
 */
public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** Each device a scan finds, on the main thread. */
    public interface BleScanCallback {
        void onScanned(BleDevice bleDevice);
    }

    /** How a connection goes, on the main thread; success once its services are discovered. */
    public interface BleGattCallback {
        void onConnectSuccess(BleDevice bleDevice);

        void onConnectFail(BleDevice bleDevice, BleException exception);

        void onDisConnected(BleDevice bleDevice);
    }

    /** Scans until cancelScan; finds nothing while Bluetooth is off. */
    public void scan(Context context, final BleScanCallback callback) {
        cancelScan();
        scanner = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    callback.onScanned(new BleDevice(result.getDevice()));
                }
            };
            scanner.startScan(scanCallback);
        }
    }

    public void cancelScan() {
        if (scanCallback != null) {
            scanner.stopScan(scanCallback);
            scanCallback = null;
        }
    }

    public void connect(Context context, BleDevice bleDevice, BleGattCallback callback) {
        Connection connection = new Connection(bleDevice, callback);
        Connection old = connections.put(bleDevice.getKey(), connection);
        if (old != null) {
            old.gatt.close();
        }
        connection.gatt = bleDevice.getDevice().connectGatt(context, false, connection, BluetoothDevice.TRANSPORT_LE);
    }

    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, BleNotifyCallback callback) {
        Connection connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuid_service, uuid_notify);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null && connection.gatt.setCharacteristicNotification(characteristic, true)) {
            // Registered first, as the GATT may answer inside writeDescriptor.
            connection.notifyCallbacks.put(characteristic.getUuid(), callback);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (connection.gatt.writeDescriptor(descriptor)) {
                return;
            }
            connection.notifyCallbacks.remove(characteristic.getUuid());
        }
        callback.onNotifyFailure(new BleException("cannot notify " + uuid_notify));
    }

    public boolean stopNotify(BleDevice bleDevice, String uuid_service, String uuid_notify) {
        Connection connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuid_service, uuid_notify);
        if (characteristic == null) {
            return false;
        }
        connection.notifyCallbacks.remove(characteristic.getUuid());
        return connection.gatt.setCharacteristicNotification(characteristic, false);
    }

    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, BleWriteCallback callback) {
        Connection connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuid_service, uuid_write);
        if (characteristic != null) {
            connection.writeCallbacks.put(characteristic.getUuid(), callback);
            characteristic.setValue(data);
            if (connection.gatt.writeCharacteristic(characteristic)) {
                return;
            }
            connection.writeCallbacks.remove(characteristic.getUuid());
        }
        callback.onWriteFailure(new BleException("cannot write " + uuid_write));
    }

    public void clearCharacterCallback(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getKey());
        if (connection != null) {
            connection.notifyCallbacks.clear();
            connection.writeCallbacks.clear();
        }
    }

    private Connection connection(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getKey());
        return connection != null && connection.connected ? connection : null;
    }

    private static BluetoothGattCharacteristic characteristic(Connection connection, String uuid_service, String uuid) {
        BluetoothGattService service = connection == null ? null : connection.gatt.getService(UUID.fromString(uuid_service));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new ConcurrentHashMap<>();
        final Map<UUID, BleWriteCallback> writeCallbacks = new ConcurrentHashMap<>();
        BluetoothGatt gatt;
        volatile boolean connected;

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                end(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                report(false);
            } else {
                gatt.disconnect();
                end(gatt);
            }
        }

        private void end(BluetoothGatt gatt) {
            gatt.close();
            connections.remove(bleDevice.getKey(), this);
            boolean wasConnected = connected;
            connected = false;
            report(wasConnected);
        }

        /** On the main thread: success while connected, else a disconnect if it was, else a failure. */
        private void report(final boolean wasConnected) {
            final boolean isConnected = connected;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (isConnected) {
                        callback.onConnectSuccess(bleDevice);
                    } else if (wasConnected) {
                        callback.onDisConnected(bleDevice);
                    } else {
                        callback.onConnectFail(bleDevice, new BleException("cannot connect " + bleDevice.getKey()));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback write = writeCallbacks.remove(characteristic.getUuid());
            if (write != null && status == BluetoothGatt.GATT_SUCCESS) {
                // current and total are fixed at 1 here because the data goes out in one write;
                // FastBle by default splits data longer than 20 bytes into packets and counts them
                // in these arguments.
                write.onWriteSuccess(1, 1, characteristic.getValue());
            } else if (write != null) {
                write.onWriteFailure(new BleException("write failed, status " + status));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            BleNotifyCallback notify = notifyCallbacks.get(uuid);
            if (notify != null && status == BluetoothGatt.GATT_SUCCESS) {
                notify.onNotifySuccess();
            } else if (notify != null) {
                notifyCallbacks.remove(uuid);
                notify.onNotifyFailure(new BleException("notify failed, status " + status));
            }
        }

        // Android 13 and later call this form, earlier ones the form below.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            BleNotifyCallback notify = notifyCallbacks.get(characteristic.getUuid());
            if (notify != null) {
                notify.onCharacteristicChanged(value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    }
}
