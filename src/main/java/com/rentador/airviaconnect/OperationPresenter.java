/*
 * Talks to one BLE air purifier through BleManager: it writes one-byte commands to one
 * characteristic and decodes framed notifications from another. init stores the view and device,
 * registers for disconnect events and asks for status, and startNotify then subscribes. Each
 * notification is posted to the main thread and decoded by checkData into view calls. The fields
 * isOn, isAuto and level hold the last known device state and gate the speed commands. destroy
 * drops the callbacks and the observer when the view goes away.
 */
package com.rentador.airviaconnect;

import android.os.Handler;
import android.os.Looper;

import com.rentador.airviaconnect.comm.Observer;
import com.rentador.airviaconnect.comm.ObserverManager;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

public class OperationPresenter implements Observer {
    /**
     * Service that holds both characteristics: writes go to UUID_WRITE and frames arrive on
     * UUID_NOTIFY.
     */
    public static final String UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String UUID_NOTIFY = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * Each command is a one-byte array that writeData sends unchanged to UUID_WRITE.
     */
    byte[] powerOn = {(byte) 0xee};
    byte[] powerOff = {(byte) 0xcd};
    byte[] autoOn = {(byte) 0xfa};
    byte[] autoOff = {(byte) 0xfc};
    byte[] speed1 = {(byte) 0xf1};
    byte[] speed2 = {(byte) 0xf2};
    byte[] speed3 = {(byte) 0xf3};
    byte[] ionisationOn = {(byte) 0x0f};
    byte[] ionisationOff = {(byte) 0xcf};
    byte[] key9 = {(byte) 0xcc};
    byte[] statusRequest = {(byte) 0xe0};

    /**
     * Main-looper handler. BLE callbacks post through it so that decoding and view updates run on
     * the UI thread.
     */
    private Handler uiThread = new Handler(Looper.getMainLooper());
    private IOperationView view;
    private BleDevice bleDevice;
    /**
     * Last state reported by frames. level stays 0 until a speed frame arrives.
     */
    private int level;
    private boolean isAuto;
    private boolean isOn = false;

    public void init(IOperationView viewBluetooth, BleDevice bleDevice) {
        this.view = viewBluetooth;
        this.bleDevice = bleDevice;
        ObserverManager.getInstance().addObserver(this);
        writeData(UUID_SERVICE, UUID_WRITE, statusRequest);
    }

    // Frame: 0xEF, command, payload length, payload..., XOR checksum, 0xFE
    private void checkData(byte[] data) {
        if (data.length < 6) {
            return;
        }
        boolean hasStart = ((data[0] & 0xFF) == 0xEF);
        boolean hasEnd = ((data[data.length - 1] & 0xFF) == 0XFE);

        // Both markers must match, otherwise the frame is dropped without any view call.
        if (hasStart & hasEnd) {
            // The checksum is the XOR of every byte from the command through the last payload
            // byte. For example, EF 01 01 01 cs FE needs cs = 01 ^ 01 ^ 01 = 01.
            byte checksum = data[1];
            for (int i = 2; i < data.length - 2; i++) {
                checksum ^= data[i];
            }
            if (checksum == data[data.length - 2]) {
                // Only a one-byte payload sets value. Any other length leaves it 0, which reads
                // as false and, for command 0x02, as auto on.
                byte value = 0;

                if (data[2] == 0x01) {
                    value = data[3];
                }
                boolean isActive = byteToBool(value);

                switch (data[1]) {
                    case 0x01:
                        isOn = isActive;
                        view.onoffShow(isActive);
                        break;
                    case 0x02:
                        // Auto and speed share command 0x02. 0x00 sets auto, 0xFC clears it, and 1
                        // to 3 set the level, while the other field keeps its last value, so
                        // windShow always receives the combined state. Any other value changes
                        // nothing but still triggers a redraw.
                        switch (value) {
                            case 0x00:
                                isAuto = true;
                                break;

                            case (byte) 0xFC:
                                isAuto = false;
                                break;
                            case 0x01:
                                level = 1;
                                break;
                            case 0x02:
                                level = 2;
                                break;
                            case 0x03:
                                level = 3;
                                break;
                        }
                        view.windShow(isAuto, level);
                        break;
                    case 0x03:
                        view.anionShow(isActive);
                        break;
                    case 0x07:
                        view.showFilterExpired(isActive);
                        break;
                    // The PM reading takes either a one-byte payload or two bytes in big-endian
                    // order. For example, 01 2C gives 256 + 44 = 300.
                    case 0x04:
                        if (data[2] == 0x01) {
                            int level = data[3] & 0xFF;
                            view.pmShow(level);
                        }
                        if (data[2] == 0x02) {
                            byte b1 = data[3];
                            byte b2 = data[4];
                            int h = (b1 & 0xFF) << 8;
                            h += (b2 & 0xFF);
                            view.pmShow(h);
                        }
                        break;
                    case 0x05: {
                        // value is a signed byte, so values above 0x7F show as negative, e.g.
                        // 0xFF gives "-1".
                        view.showHumidity(value + "%");
                        break;
                    }
                    case 0x06: {
                        view.showTemperature(value + "\u00B0C");
                        break;
                    }
                    case 0x08: {
                        if (value < 0) {
                            view.showTemperature(Integer.toString(value));
                        }
                        break;
                    }
                }
            }
        }
    }

    public void startNotify(String serviceUuid, String characteristicUuid) {
        BleManager.getInstance().notify(
                bleDevice,
                serviceUuid,
                characteristicUuid,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        // Status is requested again once notifications are on, so the reply that
                        // fills the view can be received.
                        uiThread.post(new Runnable() {
                            @Override
                            public void run() {
                                writeData(UUID_SERVICE, UUID_WRITE, statusRequest);
                            }
                        });
                    }

                    @Override
                    public void onNotifyFailure(final BleException exception) {
                    }

                    @Override
                    public void onCharacteristicChanged(final byte[] data) {
                        uiThread.post(new Runnable() {
                            @Override
                            public void run() {
                                checkData(data);
                            }
                        });
                    }
                });
    }

    private boolean stopNotify(String serviceUuid, String characteristicUuid) {
        return BleManager.getInstance().stopNotify(bleDevice, serviceUuid, characteristicUuid);
    }

    /**
     * The write callbacks report nothing to the view, so the displayed state changes only when the
     * device sends a frame.
     */
    public void writeData(String serviceUuid, String writeUuid, byte[] bytes) {
        BleManager.getInstance().write(
                bleDevice,
                serviceUuid,
                writeUuid,
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        uiThread.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        uiThread.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                });
    }


    @Override
    public void disConnected(BleDevice bleDevice) {
        // Events for other devices are ignored, and only a matching key closes the view.
        if (bleDevice != null && this.bleDevice != null && bleDevice.getKey().equals(this.bleDevice.getKey())) {
            view.finishActivity();
        }
    }

    /**
     * Only exactly 0x01 counts as true. 0x00, 0xFC or any other byte gives false.
     */
    boolean byteToBool(byte b) {
        if (b == 0x01) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the callbacks registered for the device and the disconnect observer, so nothing
     * reaches the view after this.
     */
    public void destroy() {
        BleManager.getInstance().clearCharacterCallback(bleDevice);
        ObserverManager.getInstance().deleteObserver(this);
    }


    /**
     * A speed command is written only while the device is on and not in auto, as last known from
     * frames or the power button.
     */
    public void onSpeed1Clicked() {
        if (!isAuto) {
            if (isOn) {
                writeData(UUID_SERVICE, UUID_WRITE, speed1);
            }
        }
    }

    public void onSpeed2Clicked() {
        if (!isAuto) {
            if (isOn) {
                writeData(UUID_SERVICE, UUID_WRITE, speed2);
            }
        }
    }

    public void onSpeed3Clicked() {
        if (!isAuto) {
            if (isOn) {
                writeData(UUID_SERVICE, UUID_WRITE, speed3);
            }
        }
    }

    public void onAutoCheckedChanged(boolean isChecked_auto) {
        if (isChecked_auto) {
            writeData(UUID_SERVICE, UUID_WRITE, autoOn);
        } else {
            writeData(UUID_SERVICE, UUID_WRITE, autoOff);
        }
    }

    /**
     * isOn flips as soon as the command is written, before the device confirms it, and the next
     * power frame overwrites it.
     */
    public void onOffBtnClicked() {
        if (isOn) {
            writeData(UUID_SERVICE, UUID_WRITE, powerOff);
            isOn = false;
        } else {
            writeData(UUID_SERVICE, UUID_WRITE, powerOn);
            isOn = true;
        }
    }

    public void onIonisationCheckedChange(boolean isChecked_ionized) {
        if (isChecked_ionized) {
            writeData(UUID_SERVICE, UUID_WRITE,ionisationOn);
        } else {
            writeData(UUID_SERVICE, UUID_WRITE, ionisationOff);
        }
    }
}
