package com.rentador.airviaconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.rentador.airviaconnect.comm.ObserverManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OperationActivityTest {
    private Purifier purifier;
    private ActivityController<OperationActivity> controller;
    private OperationActivity activity;
    private List<String> writesOnOpening;

    @Before
    public void open() {
        purifier = Purifier.connected();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OperationActivity.class)
                .putExtra(OperationActivity.KEY_DATA, purifier.bleDevice);
        controller = Robolectric.buildActivity(OperationActivity.class, intent).setup();
        activity = controller.get();
        writesOnOpening = new ArrayList<>(purifier.writes);
        purifier.writes.clear();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int curve() {
        return shadowOf(((ImageView) view(R.id.curve)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openingAsksForStateAroundTurningNotificationsOn() {
        assertEquals(Arrays.asList("E0", "E0"), writesOnOpening);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, purifier.config.getValue());
    }

    @Test
    public void openedWithNoDeviceCloses() {
        OperationActivity empty = Robolectric.buildActivity(OperationActivity.class).setup().get();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void powerReportEnablesOrClearsTheControls() {
        purifier.report(0x01, 0x01);
        assertTrue(view(R.id.toolbar_on_off_btn).isSelected());
        assertTrue(view(R.id.speed_1).isEnabled());

        purifier.report(0x02, 0x00);
        purifier.report(0x02, 0x02);
        purifier.report(0x04, 0x10);
        purifier.report(0x01, 0x00);
        assertFalse(view(R.id.toolbar_on_off_btn).isSelected());
        assertFalse(view(R.id.speed_3).isEnabled());
        assertFalse(((SwitchCompat) view(R.id.switch_speed)).isChecked());
        assertEquals(-1, ((RadioGroup) view(R.id.speed_radio_group)).getCheckedRadioButtonId());
        assertEquals(activity.getString(R.string.device_is_off), text(R.id.air_quality));
        assertEquals("--", text(R.id.pmValue));
        assertEquals(R.drawable.ic_curve_grey, curve());
        assertEquals(Collections.emptyList(), purifier.writes);
    }

    @Test
    public void fanReportShowsAutoAndSpeed() {
        purifier.report(0x01, 0x01);
        purifier.report(0x02, 0x00);
        assertTrue(((SwitchCompat) view(R.id.switch_speed)).isChecked());
        assertTrue(view(R.id.auto).isSelected());
        assertFalse(view(R.id.speed_2).isEnabled());

        purifier.report(0x02, 0xFC);
        purifier.report(0x02, 0x02);
        assertFalse(((SwitchCompat) view(R.id.switch_speed)).isChecked());
        assertTrue(view(R.id.speed_2).isEnabled());
        assertEquals(R.id.speed_2, ((RadioGroup) view(R.id.speed_radio_group)).getCheckedRadioButtonId());
        assertEquals(Collections.emptyList(), purifier.writes);
    }

    @Test
    public void ionisationReportMovesTheSwitchAndWritesNothing() {
        purifier.report(0x03, 0x01);
        assertTrue(((SwitchCompat) view(R.id.switch_button_ionization)).isChecked());
        assertTrue(view(R.id.ionisation).isSelected());
        purifier.report(0x03, 0x00);
        assertFalse(((SwitchCompat) view(R.id.switch_button_ionization)).isChecked());
        assertEquals(Collections.emptyList(), purifier.writes);
    }

    @Test
    public void pmReportShowsValueAndLevel() {
        purifier.report(0x04, 35);
        assertEquals("35", text(R.id.pmValue));
        assertEquals(activity.getString(R.string.air_quality_good), text(R.id.air_quality));
        assertEquals(R.drawable.ic_curve_green, curve());

        purifier.report(0x04, 0x00, 74);
        assertEquals(activity.getString(R.string.air_quality_fair), text(R.id.air_quality));
        assertEquals(R.drawable.ic_curve_yellow, curve());

        purifier.report(0x04, 0x01, 0x2C);
        assertEquals("300", text(R.id.pmValue));
        assertEquals(activity.getString(R.string.air_quality_bad), text(R.id.air_quality));
        assertEquals(R.drawable.ic_curve_red, curve());
    }

    @Test
    public void humidityAndTemperatureReadings() {
        purifier.report(0x05, 45);
        purifier.report(0x06, 22);
        assertEquals("45%", text(R.id.humidityValue));
        assertEquals("22\u00B0C", text(R.id.temperatureValue));
        purifier.report(0x08, -5);
        assertEquals("-5", text(R.id.temperatureValue));
    }


    @Test
    public void malformedFramesChangeNothing() {
        purifier.report(0x04, 20);
        purifier.send((byte) 0xEF, (byte) 0x04, (byte) 0x01, (byte) 0x05, (byte) 0xFE);
        purifier.send((byte) 0xEE, (byte) 0x04, (byte) 0x01, (byte) 0x50, (byte) 0x55, (byte) 0xFE);
        purifier.send((byte) 0xEF, (byte) 0x04, (byte) 0x01, (byte) 0x50, (byte) 0x55, (byte) 0xFF);
        purifier.send((byte) 0xEF, (byte) 0x04, (byte) 0x01, (byte) 0x50, (byte) 0x54, (byte) 0xFE);
        assertEquals("20", text(R.id.pmValue));
    }

    @Test
    public void powerButtonSwitchesOnAndOff() {
        view(R.id.toolbar_on_off_btn).performClick();
        purifier.report(0x01, 0x01);
        view(R.id.toolbar_on_off_btn).performClick();
        assertEquals(Arrays.asList("EE", "CD"), purifier.writes);
    }

    @Test
    public void speedButtonsWriteOnlyWhenOnAndManual() {
        view(R.id.speed_1).performClick();
        purifier.report(0x01, 0x01);
        purifier.report(0x02, 0xFC);
        view(R.id.speed_1).performClick();
        view(R.id.speed_2).performClick();
        view(R.id.speed_3).performClick();
        purifier.report(0x02, 0x00);
        view(R.id.speed_1).performClick();
        assertEquals(Arrays.asList("F1", "F2", "F3"), purifier.writes);
    }

    @Test
    public void autoSwitchWritesOnTap() {
        purifier.report(0x01, 0x01);
        view(R.id.switch_speed).performClick();
        view(R.id.switch_speed).performClick();
        assertEquals(Arrays.asList("FA", "FC"), purifier.writes);
    }

    @Test
    public void ionisationSwitchWritesOnTap() {
        purifier.report(0x01, 0x01);
        view(R.id.switch_button_ionization).performClick();
        view(R.id.switch_button_ionization).performClick();
        assertEquals(Arrays.asList("0F", "CF"), purifier.writes);
    }

    @Test
    public void backClosesAndClosingStopsTheCallbacks() {
        purifier.report(0x04, 20);
        view(R.id.toolbar_back_btn).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        purifier.report(0x04, 99);
        assertEquals("20", text(R.id.pmValue));
    }

    @Test
    public void onlyItsOwnDeviceDisconnectClosesIt() {
        ObserverManager.getInstance().notifyObserver(new Purifier("66:55:44:33:22:11", null).bleDevice);
        assertFalse(activity.isFinishing());
        ObserverManager.getInstance().notifyObserver(purifier.bleDevice);
        assertTrue(activity.isFinishing());
    }
}
