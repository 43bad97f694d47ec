/*
 * Runs the launcher and the operation screen under Robolectric against a simulated purifier. Setup
 * advertises devices, gives the purifier's GATT a service with a notify and a write
 * characteristic, taps the first row, and builds the operation screen from the Intent the launcher
 * started. Tests then feed notification frames through report or send, check the views, and
 * compare the first byte of each write with expected command codes. Writes made while the screen
 * opens are kept apart from those each test makes.
 */
package com.rentador.airviaconnect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.*;

import com.clj.fastble.data.BleDevice;
import com.rentador.airviaconnect.comm.ObserverManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

/**
 * The app's jobs as Android runs them: the launcher finds, connects and opens the purifier, which
 * Robolectric's Bluetooth shadows and this class play (fff1 notifies; writes to fff2 kept in hex).
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A second, unnamed device, used to check listing by address, a failed connection and a
     * disconnect that is not the screen's own.
     */
    private static final String OTHER = "66:55:44:33:22:11";
    /**
     * First byte of each value set on the write characteristic, as two hex digits, in order.
     */
    private final List<String> writes = new ArrayList<>();
    /**
     * Carries the client configuration descriptor below, so notify can enable notifications by
     * writing it.
     */
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
            UUID.fromString(OperationPresenter.UUID_NOTIFY), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattDescriptor config = new BluetoothGattDescriptor(
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0);
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private MainActivity main;
    private ActivityController<OperationActivity> controller;
    private OperationActivity activity;
    /**
     * The writes made while the operation screen opened, saved before writes is cleared for the
     * test.
     */
    private List<String> writesOnOpening;

    @Before
    public void openThePurifierFromTheLauncher() {
        // Grants the permissions MainActivity asks for on Android 12 and later, so its onCreate
        // goes straight to scan().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        // The same address is advertised twice with different signal strengths and a nameless one
        // once; the launcher must show two rows from these three results.
        device = advertise("00:11:22:33:44:55", "Purifier", -40);
        advertise("00:11:22:33:44:55", "Purifier", -60);
        advertise(OTHER, null, -70);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(OperationPresenter.UUID_SERVICE), 0);
        notify.addDescriptor(config);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString(OperationPresenter.UUID_WRITE), BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                // Only the first byte is kept, enough to tell the expected command codes apart.
                writes.add(String.format("%02X", value[0]));
                return super.setValue(value);
            }
        });
        // Runs when connectGatt is called for the purifier: it captures the GATT for send() and
        // gives it the service, so discovery finds it and notifications on fff1 can be enabled.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(notify);
        });

        main = Robolectric.setupActivity(MainActivity.class);
        // A connected state leads to service discovery and onConnectSuccess; the main-looper idle
        // in setState runs the posted success, so the launcher has started its Intent.
        tapRow(0, device, BluetoothProfile.STATE_CONNECTED);
        controller = Robolectric.buildActivity(OperationActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = controller.get();
        writesOnOpening = new ArrayList<>(writes);
        // Cleared so each test's list holds only its own writes.
        writes.clear();
    }

    private static BluetoothDevice advertise(String address, String name, int rssi) {
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(found).setName(name);
        // Registered before the launcher starts, so its scan reports these results.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(found, null, rssi, 0));
        return found;
    }

    /** Taps a row; the tapped device's GATT then goes to the given state. */
    private void tapRow(int row, BluetoothDevice tapped, int state) {
        shadowOf((ListView) main.findViewById(R.id.device_list)).performItemClick(row);
        setState(tapped, state);
    }

    private static void setState(BluetoothDevice changed, int state) {
        // Any state other than connected comes with status 133, which BleManager treats as
        // failure: it closes the GATT and reports a failure or a disconnect.
        shadowOf(changed).simulateGattConnectionChange(state == BluetoothProfile.STATE_CONNECTED ? BluetoothGatt.GATT_SUCCESS : 133, state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the frame EF cmd len payload... xor FE; send sends any bytes. */
    private void report(int command, int... payload) {
        // Worked example: report(0x04, 35) builds EF 04 01 23 26 FE, where 0x26 is 0x04 ^ 0x01 ^
        // 0x23.
        int[] frame = new int[payload.length + 5];
        frame[0] = 0xEF;
        frame[1] = command;
        frame[2] = payload.length;
        // The check byte starts as command xor length, and each payload byte is xored in below.
        frame[frame.length - 2] = command ^ payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = payload[i];
            frame[frame.length - 2] ^= payload[i];
        }
        frame[frame.length - 1] = 0xFE;
        send(frame);
    }

    private void send(int... frame) {
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            // Casting keeps the low eight bits, so -5 is sent as 0xFB.
            bytes[i] = (byte) frame[i];
        }
        // Calls the three-argument form directly, as Android 13 and later do; idling then runs
        // anything the screen posted to the main thread.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, bytes);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private boolean checked(int id) {
        return ((Checkable) view(id)).isChecked();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int curve() {
        // The drawable resource the curve image was created from, which shows the colour picked
        // for the PM level.
        return shadowOf(((ImageView) view(R.id.curve)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launcherListsEachDeviceOnceByNameOrAddress() {
        ListView list = main.findViewById(R.id.device_list);
        // Three advertisements from two addresses give two rows.
        assertEquals(2, list.getCount());
        assertEquals("Purifier", list.getItemAtPosition(0));
        assertEquals(OTHER, list.getItemAtPosition(1));
    }

    @Test
    public void tappedDeviceOpensItsScreenOrShowsTheFailure() {
        assertEquals(device.getAddress(), ((BleDevice) activity.getIntent().getParcelableExtra(OperationActivity.KEY_DATA)).getKey());
        // Row 1 is the nameless device; its GATT drops, so a toast appears and no screen opens.
        tapRow(1, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(OTHER), BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(main.getString(R.string.connect_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void chosenLanguageShowsOnTheScreensOpenedAfter() {
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Item 1 is "es"; the French text below shows item 2 is French.
        assertEquals("es", menu.getItem(1).getTitle());
        assertEquals("Device is off", activity.getString(R.string.device_is_off));
        main.onOptionsItemSelected(menu.getItem(1));
        // A fresh activity reads the newly stored language in attachBaseContext; the open screen
        // keeps English.
        assertEquals("El dispositivo está apagado", Robolectric.setupActivity(OperationActivity.class).getString(R.string.device_is_off));
        main.onOptionsItemSelected(menu.getItem(2));
        assertEquals("L'appareil est éteint", Robolectric.setupActivity(OperationActivity.class).getString(R.string.device_is_off));
    }

    @Test
    public void openingAsksForStateAroundTurningNotificationsOn() {
        // Two state requests (E0) go out while the screen opens, and the notify characteristic's
        // descriptor holds the enable value.
        assertEquals(List.of("E0", "E0"), writesOnOpening);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        // A screen started without the device extra finishes at once.
        assertTrue(Robolectric.setupActivity(OperationActivity.class).isFinishing());
    }

    @Test
    public void powerReportEnablesOrClearsTheControls() {
        report(0x01, 0x01);
        assertTrue(view(R.id.toolbar_on_off_btn).isSelected());
        assertTrue(view(R.id.speed_1).isEnabled());
        // Fan set to auto and then to speed 2 while on, so that power-off can be checked to clear
        // both.
        report(0x02, 0x00);
        report(0x02, 0x02);
        report(0x01, 0x00);
        assertFalse(view(R.id.toolbar_on_off_btn).isSelected());
        assertFalse(view(R.id.speed_3).isEnabled());
        assertFalse(checked(R.id.switch_speed) || checked(R.id.speed_2));
        // When off, the PM value reads "--" and the curve turns grey.
        assertEquals("--", text(R.id.pmValue));
        assertEquals(R.drawable.ic_curve_grey, curve());
        assertTrue(writes.isEmpty());
    }

    @Test
    public void fanReportShowsAutoAndSpeed() {
        report(0x01, 0x01);
        // Fan payload 0x00 shows auto: the switch is checked and the manual speeds are disabled.
        report(0x02, 0x00);
        assertTrue(checked(R.id.switch_speed) && view(R.id.auto).isSelected());
        assertFalse(view(R.id.speed_2).isEnabled());
        report(0x02, 0xFC);
        // Payload 0x02 shows manual speed 2: auto is unchecked and speed 2 is checked and enabled.
        report(0x02, 0x02);
        assertFalse(checked(R.id.switch_speed));
        assertTrue(checked(R.id.speed_2) && view(R.id.speed_2).isEnabled());
        assertTrue(writes.isEmpty());
    }

    @Test
    public void ionisationReportMovesTheSwitchAndWritesNothing() {
        report(0x03, 0x01);
        // Payload 1 checks the switch and selects the ionisation view; 0 unchecks it, and neither
        // writes.
        assertTrue(checked(R.id.switch_button_ionization) && view(R.id.ionisation).isSelected());
        report(0x03, 0x00);
        assertFalse(checked(R.id.switch_button_ionization));
        assertTrue(writes.isEmpty());
    }

    @Test
    public void pmReportShowsValueAndLevel() {
        report(0x04, 35);
        // A one-byte value: 35 reads "Good" with a green curve.
        assertEquals("35 Good", text(R.id.pmValue) + " " + text(R.id.air_quality));
        assertEquals(R.drawable.ic_curve_green, curve());
        // Two-byte values: 0x00, 74 gives 74, read as Fair (yellow); 0x01, 0x2C gives 256 + 44 =
        // 300, read as Bad (red).
        report(0x04, 0x00, 74);
        assertEquals("Fair", text(R.id.air_quality));
        assertEquals(R.drawable.ic_curve_yellow, curve());
        report(0x04, 0x01, 0x2C);
        assertEquals("300 Bad", text(R.id.pmValue) + " " + text(R.id.air_quality));
        assertEquals(R.drawable.ic_curve_red, curve());
    }

    @Test
    public void humidityAndTemperatureReadings() {
        report(0x05, 45);
        report(0x06, 22);
        // Humidity 45 shows as "45%" and temperature 22 as "22°C".
        assertEquals("45% 22\u00B0C", text(R.id.humidityValue) + " " + text(R.id.temperatureValue));
        // The payload goes out as 0xFB; the expected text is "-5" rather than 251, and without the
        // unit shown for command 0x06.
        report(0x08, -5);
        assertEquals("-5", text(R.id.temperatureValue));
    }

    @Test
    public void filterReportShowsOrHidesTheNotice() {
        report(0x07, 0x01);
        // 1 shows the filter notice and 0 removes it from the layout.
        assertEquals(View.VISIBLE, view(R.id.filter_expired).getVisibility());
        report(0x07, 0x00);
        assertEquals(View.GONE, view(R.id.filter_expired).getVisibility());
    }

    @Test
    public void malformedFramesChangeNothing() {
        report(0x04, 20);
        // In order: length 1 with no payload byte, wrong first byte, wrong last byte, and wrong
        // check byte (0x54 instead of 0x04 ^ 0x01 ^ 0x50 = 0x55).
        send(0xEF, 0x04, 0x01, 0x05, 0xFE);
        send(0xEE, 0x04, 0x01, 0x50, 0x55, 0xFE);
        send(0xEF, 0x04, 0x01, 0x50, 0x55, 0xFF);
        send(0xEF, 0x04, 0x01, 0x50, 0x54, 0xFE);
        assertEquals("20", text(R.id.pmValue));
    }

    @Test
    public void powerButtonSwitchesOnAndOff() {
        // The first press comes while the state is unknown and writes EE; after the on report, the
        // press writes CD.
        view(R.id.toolbar_on_off_btn).performClick();
        report(0x01, 0x01);
        view(R.id.toolbar_on_off_btn).performClick();
        assertEquals(List.of("EE", "CD"), writes);
    }

    @Test
    public void speedButtonsWriteOnlyWhenOnAndManual() {
        // Ignored while off. After power on and the 0xFC fan report, each speed writes; after the
        // auto report, speed taps write nothing again.
        view(R.id.speed_1).performClick();
        report(0x01, 0x01);
        report(0x02, 0xFC);
        view(R.id.speed_1).performClick();
        view(R.id.speed_2).performClick();
        view(R.id.speed_3).performClick();
        report(0x02, 0x00);
        view(R.id.speed_1).performClick();
        assertEquals(List.of("F1", "F2", "F3"), writes);
    }

    @Test
    public void autoAndIonisationSwitchesWriteOnTap() {
        // Each tap writes, with no power report needed: auto on FA, off FC; ionisation on 0F, off
        // CF.
        view(R.id.switch_speed).performClick();
        view(R.id.switch_speed).performClick();
        view(R.id.switch_button_ionization).performClick();
        view(R.id.switch_button_ionization).performClick();
        assertEquals(List.of("FA", "FC", "0F", "CF"), writes);
    }

    @Test
    public void recreatedScreenAsksAgainAndStillWrites() {
        // The new instance repeats both opening requests, and its buttons still reach the device.
        activity = controller.recreate().get();
        view(R.id.toolbar_on_off_btn).performClick();
        assertEquals(List.of("E0", "E0", "EE"), writes);
    }

    @Test
    public void backClosesAndClosingStopsTheCallbacks() {
        report(0x04, 20);
        view(R.id.toolbar_back_btn).performClick();
        assertTrue(activity.isFinishing());
        // After destroy, a PM report of 99 no longer changes the view, which keeps 20.
        controller.pause().stop().destroy();
        report(0x04, 99);
        assertEquals("20", text(R.id.pmValue));
    }

    @Test
    public void onlyItsOwnDeviceDisconnectClosesIt() {
        // Another device's disconnect reaches the observers but leaves this screen open.
        ObserverManager.getInstance().notifyObserver(new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(OTHER)));
        assertFalse(activity.isFinishing());
        // The purifier's own GATT dropping becomes onDisConnected in MainActivity, then an
        // ObserverManager notice, which finishes the screen.
        setState(device, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(activity.isFinishing());
    }
}
