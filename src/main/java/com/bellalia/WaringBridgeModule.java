/*
 * React Native module whose methods JavaScript calls to log, start or stop a media alert on
 * MainActivity, plus a helper that emits events back to JavaScript. Calls that touch the activity
 * or the JS emitter are posted to the UI thread.
 */
package com.bellalia;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

public class WaringBridgeModule extends ReactContextBaseJavaModule {
    /**
     * Static, so each new module instance overwrites the context that sendMsgToJS uses.
     */
    private static ReactApplicationContext reactContext;

    final String TAG = "WaringRN";

    public WaringBridgeModule(ReactApplicationContext reactContext){
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name in NativeModules.
        return "WaringBridgeModule";
    }


    @ReactMethod
    public  void   show(String  name ,int   local){
        // Joined with no separator, so name "a" and local 3 log "a3".
        Log.d("Waring", name + local);
    }

    //=====================  native to js mothod================//
    void sendMsgToJS(final WritableMap msg,final String msgType){
        Log.d(TAG,"send msg toJS:" + msgType);
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // msgType is the event name JavaScript subscribes to, and msg is its payload.
                reactContext
                        .getJSModule(RCTNativeAppEventEmitter.class)
                        .emit(msgType, msg);
            }
        });
    }

    //=====================  js to native mothod================//
    @ReactMethod
    public void initBridge() {
        Log.d(TAG,"js to init bridge");
    }

    @ReactMethod
    public void waring(final int circles , final String wavType) {
        Log.d(TAG,"js to start waring");
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // circles and wavType are passed through unchanged.
                MainActivity.getMainActivityRefence().startMediaWaring(circles,wavType);
            }
        });
    }

    @ReactMethod
    public void stop(){
        Log.d(TAG,"js to stop waring");
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.getMainActivityRefence().stopMediaWaring();
            }
        });
    }
}
