/*
 * A React Native bridge that turns BLE iBeacon advertisements into JavaScript events. On Android O
 * and later, startOreoScan registers a low-power legacy scan whose results go to a PendingIntent
 * for a foreground service. stopOreoScan cancels it, and resetOreoScan restarts it after one
 * second. Beacons passed to onRecIbeacons are routed by proximity UUID to two handlers. Each
 * handler unpacks major and minor into id, type and value and emits them on the UI thread. The
 * static instance lets other code reach the live module and feed it beacons.
 */
package com.bellalia;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class IbeaconBirdgeModule extends ReactContextBaseJavaModule {
    @Override
    public String getName() {
        return "IbeaconBirdgeModule";
    }


	final String PRO_UUID_DIAPER = "585CDE93-1B01-42CC-9A13-25009BEDC65E";
	final String PRO_UUID_QUILT = "585CDE93-1B01-42CC-9A13-25009BEDC65F";
	final String TAG = "RobinRN";


	// 记录上一次位置的信令信息，防止开启广播扫描后，多次收到同样的广播
	// 节流必要，屏蔽状态变更为一时的无效速度用于界面刷新，避免卡顿
	int      lastCacheType = 0;
	int      lastCacheValue = 0;
	int      lastCacheID = 0;
	/**
	 * Only the diaper handler reads and updates these, so quilt beacons are never throttled.
	 */
	long     lastCacheMillis = 0;

	private Handler handler;
	private static ReactApplicationContext reactContext;
	private static final String DURATION_SHORT_KEY = "SHORT";
	private static final String DURATION_LONG_KEY = "LONG";

	/**
	 * Stays null until the bridge constructs the module, and points at the latest instance
	 * afterwards.
	 */
	private static IbeaconBirdgeModule instance = null;

	public static IbeaconBirdgeModule getInstance(){
		return instance;
	}

    public IbeaconBirdgeModule(ReactApplicationContext _context) {
        super(_context);

        reactContext = _context;
		instance = this;

	}
	void sendMsgToJS(final WritableMap msg, final String iname) {

		Log.d(TAG, "send msg toJS:"+ iname);


		// The emit is posted to the UI thread. JS listeners subscribe by the event name passed in
		// iname.
		UiThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				reactContext.getJSModule(RCTNativeAppEventEmitter.class).emit(iname, msg);

			}
		});

	}
	@ReactMethod
	public void exitApp(){
		Log.d("Robin","JS to call exit app");

		// Ends the whole process at once, with no lifecycle callbacks.
		System.exit(0);
	}

	@ReactMethod
	public void openLocalAbility(int type){
		Log.d("Robin","js to switch bluetooth");
		// Only type 1 has an effect; every other value is ignored.
		if( 1 == type ){

			UiThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					MainActivity.checkPrivate();

				}
			});
		}

	}
	@ReactMethod
	public void open(){
		Log.d(TAG,"js to open native");
	}

	@ReactMethod
	public void show(String text, int number){
		Log.d("Robin", text + number);
	}

	@ReactMethod
	public void getICCard(String info, int number, Promise promiss){
		Log.d("Robin", info + number);

	}

	/**
	 * ibeacon open
	 */

	public void initiBeacon(){
		// Below Android O nothing is started.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startOreoScan();
		}
	}

	PendingIntent oreoBleIntent;
	@TargetApi(Build.VERSION_CODES.O)
	public void startOreoScan() {

		Log.d(TAG, "starOreoScan function call");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		// Stopping first keeps a single scan registered, because oreoBleIntent is replaced below.
		stopOreoScan();
		final BluetoothManager bluetoothManager = (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter mBluetoothAdapter =bluetoothManager.getAdapter();
		// The scanner is null while Bluetooth is off, so no scan is started and oreoBleIntent
		// stays null.
		if (mBluetoothAdapter.getBluetoothLeScanner() == null) return;

		List<ScanFilter> filters = new ArrayList<>();
		// An empty filter matches every advertisement; UUID selection happens later in
		// onRecIbeacons.
		filters.add(new ScanFilter.Builder()
				.build());
		ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
				.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
				.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
				.setLegacy(true)
				.build();

		Intent intent = new Intent("com.robin.receiver.BleService")
				.setPackage(reactContext.getPackageName());
		// Request code 1 with FLAG_UPDATE_CURRENT gives the same PendingIntent identity on each
		// call, and stopScan uses that identity.
		oreoBleIntent = PendingIntent.getForegroundService(reactContext, 1,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, oreoBleIntent);
	}

	public void stopOreoScan() {
		Log.d(TAG, "stopOreoScan ********");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		if (oreoBleIntent != null) {
			BluetoothManager bluetoothManager = (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager.getAdapter().getBluetoothLeScanner() != null)
				bluetoothManager.getAdapter().getBluetoothLeScanner().stopScan(oreoBleIntent);
		}
		// Cleared even when the scanner was unavailable, so a later stop does nothing.
		oreoBleIntent = null;
	}

	/**
	 * 重置ibeacon扫描
	 */
	public void resetOreoScan(){
		Log.d(TAG,"restOreScan**************************");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		stopOreoScan();

		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startOreoScan();
			}
		},1000);
	}





	/**
	 * 接收到ibeacon的回调
	 */
	public void onRecIbeacons(Collection<IBeacon> bcons) {
		// An empty collection returns early; a null collection would throw on size().
		if (bcons.size() == 0) {
			return;
		}
		Log.d(TAG, "didRangeBeaconsInRegion");
		for (IBeacon ibeacon : bcons) {

			String proUUID = ibeacon.getProximityUuid();
			Log.d(TAG,"proUUID = "+proUUID);
			// The match ignores case; beacons with any other UUID are skipped.
			if (PRO_UUID_QUILT.equalsIgnoreCase(proUUID)) {
				onQuiltDeviceData(ibeacon);
				continue;
			}
			if (PRO_UUID_DIAPER.equalsIgnoreCase(proUUID)) {
				onDiaperDeviceData(ibeacon);
				continue;
			}

		}
	}


	private void onDiaperDeviceData(IBeacon ibeacon){
		int minor 		  = ibeacon.getMinor();
		//　0xf000,的来的开始算，后0位，可以看成是12位
		int ibeacoID      = ((minor & 0xf000) >> 12 << 16) + ibeacon.getMajor();
		int ibeacoType    = (minor & 0x0f00) >> 8;
		int ibeacoValue   = (minor & 0xff);


		long now_time = System.currentTimeMillis();
		// 发生极短时间的连续信令,都防内
		if( ibeacoID == lastCacheID && ibeacoType == lastCacheType && ibeacoValue == lastCacheValue)
		{
			long lastTime = now_time - lastCacheMillis;

			if( lastTime < 1000 ) return;

		}

		lastCacheMillis = now_time;
		lastCacheID = ibeacoID;
		lastCacheType = ibeacoType;
		lastCacheValue = ibeacoValue;


		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(" HH:mm:ss     ");
		String date = simpleDateFormat.format(new Date(now_time));
		final String showIno = " " +  date+ibeacoID+" type:"+ibeacoType+" value:"+ibeacoValue+"\r\n";


		// JS receives an object with the keys type, value and id.
		final WritableMap map_msg = Arguments.createMap();

		map_msg.putInt("type",ibeacoType);
		map_msg.putInt("value",ibeacoValue);
		map_msg.putInt("id",ibeacoID);


		sendMsgToJS(map_msg,"DiaperEvent");
	}
	private void onQuiltDeviceData(IBeacon ibeacon){
		int minor 		  = ibeacon.getMinor();
		//　0xf000,的来的开始算，后0位，可以看成是12位
		int ibeacoID      = ((minor & 0xf000) >> 12 << 16) + ibeacon.getMajor();
		int ibeacoType    = (minor & 0x0f00) >> 8;
		int ibeacoValue   = (minor & 0xff);





		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(" HH:mm:ss     ");
		String date = simpleDateFormat.format(new Date(System.currentTimeMillis()));
		final String showIno = " " +  date+ibeacoID+" type:"+ibeacoType+" value:"+ibeacoValue+"\r\n";


		final WritableMap map_msg = Arguments.createMap();

		map_msg.putInt("type",ibeacoType);
		map_msg.putInt("value",ibeacoValue);
		map_msg.putInt("id",ibeacoID);


		// Quilt data is delivered on its own event name, separate from diaper data.
		sendMsgToJS(map_msg,"QuiltEvent");
	}

}
