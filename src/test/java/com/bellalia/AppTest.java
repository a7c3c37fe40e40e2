/*
 * Robolectric tests that start MainActivity and drive the native modules through Android's
 * shadows. The test class is itself the Promise handed to module methods and records whichever
 * value settles it. Scan tests follow openLocalAbility through the permission and Bluetooth
 * prompts to an active scan whose PendingIntent leads to BleService. They then feed crafted
 * advertisements and read what reached JavaScript from jsCalls. Alarm tests register sound
 * durations and advance the main looper to step playback.
 */
package com.bellalia;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest implements Promise {
    private MainActivity activity;
    /**
     * reject stores the Throwable, so assertions can tell it from a resolved value.
     */
    private Object settled;
    private ReactApplicationContext react;
    private BluetoothAdapter adapter;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        react = ((ReactApplication) activity.getApplication()).getReactNativeHost().getCurrentReactContext();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    @SuppressWarnings("unchecked")
    private <T> T module(String name) {
        // Modules are keyed by their getName. The cast is unchecked, so a wrong type parameter
        // fails only where the caller uses the result.
        return (T) react.nativeModules.get(name);
    }

    private void idleFor(long millis) {
        // Runs main-looper tasks due within the given time; idleFor(0) runs only those already
        // due, such as posted runnables.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void appStartsWithItsModules() {
        assertEquals(MainApplication.class, activity.getApplication().getClass());
        assertEquals(CommonModule.class, module("CommonModule").getClass());
        assertEquals(IbeaconBirdgeModule.class, module("IbeaconBirdgeModule").getClass());
        assertEquals(WaringBridgeModule.class, module("WaringBridgeModule").getClass());
    }

    public void resolve(Object value) {
        settled = value;
    }

    public void reject(String code, Throwable throwable) {
        settled = throwable;
    }

    @Test
    public void getLocalVersionResolvesTheManifestVersion() {
        this.<CommonModule>module("CommonModule").getLocalVersion(this);
        assertEquals(Arrays.asList("1.0", "1"), settled);
    }

    @Test
    public void logEventReachesUmeng() {
        this.<CommonModule>module("CommonModule").logEvent("alarm", "{\"id\":1}");
        assertEquals("友盟event trig:alarm", ShadowLog.getLogsForTag("Robin").get(0).msg);
    }

    private List<ScanParams> openLocalAbility(int type) {
        this.<IbeaconBirdgeModule>module("IbeaconBirdgeModule").openLocalAbility(type);
        idleFor(0);
        return scans();
    }

    private List<ScanParams> scans() {
        return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
    }

    private void scanning() {
        // With the permission granted and Bluetooth on, both checks pass at once and the call is
        // expected to end in a scan.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        adapter.enable();
        openLocalAbility(1);
    }

    @Test
    public void openLocalAbilityAsksForLocationAndBluetoothThenScans() {
        // Without the permission, the first call only requests location and starts no scan.
        assertEquals(0, openLocalAbility(1).size());
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // Grant result 0 is PERMISSION_GRANTED, so the activity re-runs its checks and now asks to
        // enable Bluetooth.
        activity.onRequestPermissionsResult(1, new String[] {ACCESS_FINE_LOCATION}, new int[] {0});
        Intent askedToEnable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, askedToEnable.getAction());

        adapter.enable();
        // No scan is expected from this call. One appears only once the pending enable request
        // returns RESULT_OK.
        assertEquals(0, openLocalAbility(2).size());
        shadowOf(activity).receiveResult(askedToEnable, Activity.RESULT_OK, null);
        ScanParams scan = scans().get(0);
        assertEquals("com.robin.receiver.BleService", shadowOf(scan.pendingIntent()).getSavedIntent().getAction());
    }

    private ScanResult advertisement(byte[] record) {
        return new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), ScanRecord.parseFromBytes(record), -70, 0);
    }

    private ScanResult iBeacon(long uuidLow, int major, int minor) {
        // Builds 30 bytes: a 3-byte flags structure, then a 26-byte manufacturer structure. That
        // structure holds type 0xFF, company 0x004C little-endian, 0x02 0x15, a UUID with a fixed
        // high half, then major and minor. The last byte stays 0 as tx power.
        return advertisement(ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, -1, 0x4C, 0, 2, 0x15})
                .putLong(0x585CDE931B0142CCL).putLong(uuidLow).putShort((short) major).putShort((short) minor)
                .array());
    }

    private void deliver(ScanResult... results) throws Exception {
        // Robolectric only records started services, so the test fires the scan's PendingIntent
        // and then runs BleService by hand with the recorded Intent.
        scans().get(0).pendingIntent().send(activity, 0, new Intent().putParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(Arrays.asList(results))));
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(BleService.class, started).create().startCommand(0, 1);
        idleFor(0);
    }

    @Test
    public void beaconReadingsReachJs() throws Exception {
        scanning();
        ScanResult diaper = iBeacon(0x9A1325009BEDC65EL, 0x0102, 0x3205);
        // Only two JS calls are expected. The third beacon adds none, the last record (0x10 0x15,
        // too short) fails IBeacon's checks, and the repeated first beacon adds nothing.
        deliver(diaper, iBeacon(0x9A1325009BEDC65FL, 7, 0x1A10), iBeacon(0x9A1325009BEDC650L, 1, 1),
                advertisement(new byte[] {2, 1, 6, 5, -1, 0x4C, 0, 0x10, 0x15}));
        deliver(diaper);

        assertEquals(2, react.jsCalls.size());
        // The expected fields fit the major and the minor's parts. For major 0x0102 and minor
        // 0x3205: id 0x30102, type 0x2, value 0x05.
        assertEquals(Arrays.asList("DiaperEvent", Map.of("id", 0x30102, "type", 2, "value", 5)),
                Arrays.asList(react.jsCalls.get(0)));
        assertEquals(Arrays.asList("QuiltEvent", Map.of("id", 0x10007, "type", 0xA, "value", 0x10)),
                Arrays.asList(react.jsCalls.get(1)));
    }

    @Test
    public void resetOreoScanRestartsAfterOneSecond() {
        scanning();
        IbeaconBirdgeModule beacons = module("IbeaconBirdgeModule");
        // Expected to stop the scan at once and start it again after 1000 ms on the main looper.
        beacons.resetOreoScan();
        assertEquals(0, scans().size());
        idleFor(1000);
        assertEquals(1, scans().size());

        adapter.disable(); // Bluetooth off: no LE scanner
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        // Without an LE scanner the test passes if the delayed restart runs without throwing.
        beacons.resetOreoScan();
        idleFor(1000);
    }

    private ShadowMediaPlayer waring(int circles, String wavType) {
        int resId = activity.getResources().getIdentifier(wavType, "raw", "com.bellalia");
        // Registers a 500 ms sound with no preparation delay under the resource URI, so the media
        // shadow can prepare and complete it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.bellalia/" + resId),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        this.<WaringBridgeModule>module("WaringBridgeModule").waring(circles, wavType);
        idleFor(0);
        // Reads the activity's current player, so it must follow the call that created it.
        return shadowOf(activity.mediaPlayer);
    }

    @Test
    public void waringPlaysTheSoundCirclesTimes() {
        ShadowMediaPlayer player = waring(2, "diaper");
        // At 500 ms per play, the first completion has restarted playback by 600 ms. By 1200 ms
        // the second has released it, which the shadow reports as END.
        idleFor(600);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        idleFor(600);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void stopEndsTheAlarm() {
        ShadowMediaPlayer player = waring(3, "quilt");
        this.<WaringBridgeModule>module("WaringBridgeModule").stop();
        idleFor(0);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }
}
