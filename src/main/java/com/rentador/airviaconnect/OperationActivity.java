/*
 * Shows the live state of a Bluetooth air purifier and forwards the user's taps to an
 * OperationPresenter. onCreate reads the BleDevice from the intent and builds the presenter, and
 * initData then turns on notifications and wires each control to a presenter call. The presenter
 * decodes frames from the device and calls back the IOperationView methods here, which redraw
 * widgets or close the screen. Wherever the activity changes a switch itself, it first detaches
 * that switch's listener, so a redraw does not echo a command back to the device.
 */
package com.rentador.airviaconnect;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import com.clj.fastble.data.BleDevice;
import com.roughike.bottombar.BottomBar;

public class OperationActivity extends LocaleActivity implements IOperationView {
    private static final String TAG = "OperationActivity";
    /**
     * Intent extra under which the caller passes the BleDevice this screen controls.
     */
    public static final String KEY_DATA = "key_data";

    OperationPresenter operationPresenter;
    private ImageButton return_button;
    private BottomBar bottomBar;
    private TextView speedTitle;
    private TextView autoText;
    private TextView ionisationTitle;
    private ImageView curve;
        private Button outauto;
    private TextView pmLevel;
    private TextView pmValue;
    private TextView temperatureValue;
    private TextView humidityValue;
    private RadioGroup speedRadioGroup;
    private RadioButton level1;
    private RadioButton level2;
    private RadioButton level3;
    private ImageButton onOff;
    private ImageView tempIcon;
    private ImageView humidityIcon;
    private SwitchCompat autoSwitch;
    private SwitchCompat ionizationSwitch;
    /**
     * Both listeners are kept in fields so setAuto and anionShow can detach them for a
     * programmatic change and then attach the same instance again.
     */
    private CompoundButton.OnCheckedChangeListener onAutoCheckedChange;
    private CompoundButton.OnCheckedChangeListener onIonizationCheckedChange;
    private int isSend = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_operation);

        BleDevice device = getIntent().getParcelableExtra(KEY_DATA);

        if (device == null) {
            finish();
        }
        // The presenter is created on every start, a recreation too. Its init sends the status
        // request before initData turns on notifications.
        operationPresenter = new OperationPresenter();
        operationPresenter.init(this, device);

        initData();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the presenter clears its characteristic callbacks and its observer
        // registration, so no frame or disconnect event reaches this activity after it is gone.
        operationPresenter.destroy();
    }

    private void initData() {
        // Notifications start before the views below are looked up. This order works because the
        // presenter posts every received frame to the main looper, so checkData only runs after
        // onCreate has returned and all view fields are set.
        operationPresenter.startNotify(OperationPresenter.UUID_SERVICE, OperationPresenter.UUID_NOTIFY);

        curve = (ImageView) findViewById(R.id.curve);
        tempIcon = (ImageView) findViewById(R.id.ic_thermo);
        humidityIcon = (ImageView) findViewById(R.id.ic_humidity);
        return_button = (ImageButton) findViewById(R.id.toolbar_back_btn);
        speedTitle = (TextView) findViewById(R.id.speed);
        ionisationTitle = (TextView) findViewById(R.id.ionisation);
        return_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing leads to onDestroy, which releases the presenter.
                finish();
            }
        });

        speedRadioGroup = (RadioGroup) findViewById(R.id.speed_radio_group);
        level1 = (RadioButton) findViewById(R.id.speed_1);
        // The speed buttons use click listeners rather than a group change listener, so the
        // setChecked calls in windShow and clearCheck in onoffShow send nothing to the device.
        level1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operationPresenter.onSpeed1Clicked();
            }
        });

        level2 = (RadioButton) findViewById(R.id.speed_2);
        level2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operationPresenter.onSpeed2Clicked();
            }
        });

        level3 = (RadioButton) findViewById(R.id.speed_3);
        level3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operationPresenter.onSpeed3Clicked();
            }
        });

        onOff = (ImageButton) findViewById(R.id.toolbar_on_off_btn);
        onOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operationPresenter.onOffBtnClicked();
            }
        });

        autoSwitch = (SwitchCompat) findViewById(R.id.switch_speed);
        ionizationSwitch = (SwitchCompat) findViewById(R.id.switch_button_ionization);

        autoText = (TextView) findViewById(R.id.auto);
        // Reacts to user toggles only while attached, because setAuto removes it around its own
        // setChecked.
        onAutoCheckedChange = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked_auto) {
                Log.i(TAG, "onAutoCheckedChangeListener ${: " + isChecked_auto);
                operationPresenter.onAutoCheckedChanged(isChecked_auto);
            }
        };
        autoSwitch.setOnCheckedChangeListener(onAutoCheckedChange);

        onIonizationCheckedChange = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked_ionized) {
                Log.i(TAG, "ionizationSwitchCheckedChangeListener ${: " + isChecked_ionized);
                operationPresenter.onIonisationCheckedChange(isChecked_ionized);
            }
        };
        ionizationSwitch.setOnCheckedChangeListener(onIonizationCheckedChange);
        pmLevel = (TextView) findViewById(R.id.air_quality);
        pmValue = (TextView) findViewById(R.id.pmValue);
        temperatureValue = (TextView) findViewById(R.id.temperatureValue);
        humidityValue = (TextView) findViewById(R.id.humidityValue);
    }

    /**
     * Called for each power frame. The selected state tints the icons and titles, and the switches
     * and speed buttons can only be used while the device is on. When it is off, the readings are
     * replaced by the off text and the placeholder string with its unit, so humidity, for example,
     * shows the placeholder followed by %. The speed choice is also cleared and the curve turns
     * grey.
     */
    @Override
    public void onoffShow(boolean isOn) {
        onOff.setSelected(isOn);
        humidityIcon.setSelected(isOn);
        tempIcon.setSelected(isOn);
        speedTitle.setSelected(isOn);
        autoSwitch.setEnabled(isOn);
        ionizationSwitch.setEnabled(isOn);
        level1.setEnabled(isOn);
        level2.setEnabled(isOn);
        level3.setEnabled(isOn);
        if (!isOn) {
            ionisationTitle.setSelected(false);
            autoText.setSelected(false);
            // Unticks auto without sending autoOff, since the device is already off.
            setAuto(false);
            String empty = getResources().getString(R.string.device_is_off);
            String nc = getResources().getString(R.string.nc);
            pmLevel.setText(empty);
            pmValue.setText(nc);
            temperatureValue.setText(nc + "\u00B0C");
            humidityValue.setText(nc + "%");
            speedRadioGroup.clearCheck();
            curve.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_curve_grey, null));
        }
    }

    // Changes the switch state without notifying the presenter
    private void setAuto(boolean isAuto) {
        autoSwitch.setOnCheckedChangeListener(null);
        autoSwitch.setChecked(isAuto);
        autoSwitch.setOnCheckedChangeListener(onAutoCheckedChange);
    }

    /**
     * Disables the speed buttons while auto is on and ticks the button for level. A level outside
     * 1 to 3, such as the presenter's starting 0, leaves no button ticked because clearCheck runs
     * first.
     */
    @Override
    public void windShow(boolean isAuto, int level) {
        Log.d(TAG, "windShow() called with: isAuto = [" + isAuto + "], level = [" + level + "]");
        level1.setEnabled(!isAuto);
        level2.setEnabled(!isAuto);
        level3.setEnabled(!isAuto);
        setAuto(isAuto);
        autoText.setSelected(isAuto);
        speedRadioGroup.clearCheck();
        switch (level) {
            case 1:
                level1.setChecked(true);
                break;
            case 2:
                level2.setChecked(true);
                break;
            case 3:
                level3.setChecked(true);
                break;
        }
    }

    /**
     * Mirrors the ionisation state. The listener is detached so that setChecked does not send
     * ionisationOn or ionisationOff back to the device.
     */
    @Override
    public void anionShow(boolean isOn) {
        ionizationSwitch.setOnCheckedChangeListener(null);
        ionizationSwitch.setChecked(isOn);
        ionizationSwitch.setOnCheckedChangeListener(onIonizationCheckedChange);
        ionisationTitle.setSelected(isOn);
    }

    @Override
    public void showFilterExpired(boolean expired) {
        findViewById(R.id.filter_expired).setVisibility(expired ? View.VISIBLE : View.GONE);
    }

    /**
     * Chooses the colour by threshold: 35 or less is good, 36 to 74 is fair, and 75 and above is
     * bad. For example, 40 shows "40" with the fair text and the yellow curve.
     */
    @Override
    public void pmShow(int level) {
        String s = Integer.toString(level);
        pmValue.setText(s);
        if (level <= 35) {
            String string = getResources().getString(R.string.air_quality_good);
            pmLevel.setText(string);
            curve.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_curve_green, null));
        } else if (level < 75) {
            String string2 = getResources().getString(R.string.air_quality_fair);
            pmLevel.setText(string2);
            curve.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_curve_yellow, null));
        } else {
            String s1 = getResources().getString(R.string.air_quality_bad);
            pmLevel.setText(s1);
            curve.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_curve_red, null));
        }
    }

    @Override
    public void showHumidity(String humidity) {
        humidityValue.setText(humidity);
    }

    @Override
    public void showTemperature(String temperature) {
        temperatureValue.setText(temperature);
    }

    /**
     * Called by the presenter when this device disconnects.
     */
    @Override
    public void finishActivity() {
        finish();
    }
}
