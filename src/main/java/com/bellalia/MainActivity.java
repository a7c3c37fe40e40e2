/*
 * Hosts the React Native UI and keeps itself in a static field so bridge code can reach it for the
 * scan checks and the alarm sounds. Each call to checkPrivate takes one step: it asks for
 * location, or asks to enable Bluetooth, or starts the scan. The permission and activity-result
 * callbacks call it again on success, so the chain resumes where it stopped. Alarm playback keeps
 * at most one MediaPlayer and replays a raw sound a given number of times.
 */
package com.bellalia;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    private static MainActivity mainActivity;
    MediaPlayer mediaPlayer;

    public static MainActivity getMainActivityRefence() {
        return mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the static reference is already there for anything that
        // runs during creation.
        mainActivity = this;
        super.onCreate(savedInstanceState);
    }

    /** Asks for location, then Bluetooth, and once both hold starts the scan. */
    public static void checkPrivate() {
        // Precondition: an activity has been created, because mainActivity is used directly.
        BluetoothManager bluetoothManager = mainActivity.getSystemService(BluetoothManager.class);
        if (mainActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            mainActivity.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else if (!bluetoothManager.getAdapter().isEnabled()) {
            mainActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        } else {
            IbeaconBirdgeModule.getInstance().initiBeacon();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial ends the chain until checkPrivate is called again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkPrivate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not consulted, so any result with RESULT_OK re-runs the checks.
        if (resultCode == RESULT_OK) {
            checkPrivate();
        }
    }

    public void startMediaWaring(final int circles, String wavType) {
        stopMediaWaring();
        // getIdentifier gives 0 for an unknown name. That case and a failed create both leave
        // mediaPlayer null.
        int resId = getResources().getIdentifier(wavType, "raw", getPackageName());
        mediaPlayer = resId == 0 ? null : MediaPlayer.create(this, resId);
        if (mediaPlayer == null) {
            Log.w("Robin", "no sound named " + wavType);
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // Counts plays already started. With circles 2, the first completion restarts playback
            // (1 < 2) and the second releases the player (2 < 2 fails).
            int played = 1;

            @Override
            public void onCompletion(MediaPlayer player) {
                if (played++ < circles) {
                    player.start();
                } else {
                    stopMediaWaring();
                }
            }
        });
        mediaPlayer.start();
    }

    public void stopMediaWaring() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
