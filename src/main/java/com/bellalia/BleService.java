/*
 * Turns a batch of Bluetooth LE scan results carried in the starting Intent into iBeacon readings
 * and hands them to the bridge module's singleton. Each start first puts the service in the
 * foreground under a low-importance channel. It then parses the batch and drops records that are
 * not iBeacons.
 */
package com.bellalia;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.O)
public class BleService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel must exist before a notification names it. Creating it again on later starts
        // with the same values changes nothing.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("ble", "iBeacon", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "ble")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).build());

        List<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        List<IBeacon> beacons = new ArrayList<>();
        // An Intent without the extra gives null here, yet the empty list is still forwarded
        // below.
        if (results != null) {
            for (ScanResult result : results) {
                IBeacon beacon = IBeacon.fromScanRecord(result.getScanRecord());
                if (beacon != null) {
                    beacons.add(beacon);
                }
            }
        }
        IbeaconBirdgeModule module = IbeaconBirdgeModule.getInstance();
        // Before the module exists the batch is simply dropped.
        if (module != null) {
            module.onRecIbeacons(beacons);
        }
        // START_NOT_STICKY keeps the system from recreating the service after a kill, so each run
        // handles only the batch its own Intent brought.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
