/*
 * devices and deviceNames are filled together in onScanned, so a tapped row's position indexes its
 * device. Scanning starts from onCreate when every needed permission is already granted, and
 * otherwise from onRequestPermissionsResult once all of them are granted. Connection outcomes come
 * back through callbacks: success starts OperationActivity, failure shows a toast, and a later
 * disconnect goes to ObserverManager. A menu choice stores the language and rebuilds the screen.
 */
package com.rentador.airviaconnect;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.rentador.airviaconnect.comm.ObserverManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists each Bluetooth LE device found once, connects the one tapped and opens its
 * operation screen. Its menu picks the language of the screens.
 */
public class MainActivity extends LocaleActivity {
    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * Kept in the same order as the rows of deviceNames, because the two are only ever appended
     * together.
     */
    private final List<BleDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> deviceNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        deviceNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView deviceList = findViewById(R.id.device_list);
        deviceList.setAdapter(deviceNames);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is valid in devices because each row was added alongside its device.
                connect(devices.get(position));
            }
        });

        // Android 12 and later need the scan and connect permissions; earlier versions need fine
        // location for an LE scan.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // One missing permission is enough to request the whole set; scan() then waits for
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
                return;
            }
        }
        scan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int result : grantResults) {
            // A single denial leaves the list empty, because no scan is started.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        scan();
    }

    private void scan() {
        BleManager.getInstance().scan(this, new BleManager.BleScanCallback() {
            @Override
            public void onScanned(BleDevice bleDevice) {
                // Linear check by address, so a device that advertises again adds no second row;
                // the test advertises one address twice and expects one row.
                for (BleDevice listed : devices) {
                    if (listed.getKey().equals(bleDevice.getKey())) {
                        return;
                    }
                }
                devices.add(bleDevice);
                // An unnamed device shows its address instead.
                deviceNames.add(bleDevice.getName() != null ? bleDevice.getName() : bleDevice.getKey());
            }
        });
    }

    private void connect(BleDevice bleDevice) {
        // Scanning stops before the connection attempt and is not restarted here afterwards, even
        // on failure.
        BleManager.getInstance().cancelScan();
        BleManager.getInstance().connect(this, bleDevice, new BleManager.BleGattCallback() {
            @Override
            public void onConnectSuccess(BleDevice bleDevice) {
                Intent intent = new Intent(MainActivity.this, OperationActivity.class);
                // The BleDevice travels as a Parcelable; OperationActivity reads it under
                // KEY_DATA.
                intent.putExtra(OperationActivity.KEY_DATA, bleDevice);
                startActivity(intent);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Toast.makeText(MainActivity.this, R.string.connect_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDisConnected(BleDevice bleDevice) {
                // Every registered observer gets the device; the tests expect an open screen to
                // close only for its own device.
                ObserverManager.getInstance().notifyObserver(bleDevice);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each title is a language code as stored, such as "es"; onOptionsItemSelected stores the
        // title unchanged.
        for (String language : settingsRepository.getLanguages()) {
            menu.add(language);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        settingsRepository.setLanguage(item.getTitle().toString());
        // recreate runs attachBaseContext again, which reads the newly stored language; screens
        // opened later read it too.
        recreate();
        return true;
    }
}
