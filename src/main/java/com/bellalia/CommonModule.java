/*
 * A React Native native module that gives JavaScript two bridge methods. One sends a named event
 * with a JSON string to Umeng analytics through MobclickAgent. The other resolves a promise with
 * the installed app's version name and version code. Both methods read the static context set by
 * the constructor.
 */
package com.bellalia;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.umeng.analytics.MobclickAgent;

public class CommonModule extends ReactContextBaseJavaModule {

    final String TAG = "Robin";
    private Handler handler;
    /**
     * Static and overwritten by each new instance, so the most recently built module's context is
     * the one used.
     */
    private static ReactApplicationContext reactContext;

    public CommonModule(ReactApplicationContext context) {
        super(context);

        reactContext = context;
    }

    @ReactMethod
    public void logEvent(String tag, String jsonData) {
        MobclickAgent.onEvent(reactContext, tag, jsonData);
        Log.d(TAG, "友盟event trig:" + tag);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string.
        return "CommonModule";
    }

    @ReactMethod
    public void getLocalVersion(Promise promise) {
        try {
            PackageInfo info = reactContext.getPackageManager().getPackageInfo(reactContext.getPackageName(), 0);
            WritableArray versionArray = Arguments.createArray();
            versionArray.pushString(info.versionName);
            // The int versionCode is concatenated to a String so both entries are strings, e.g.
            // ["1.2.0", "12"] on the JS side.
            versionArray.pushString(info.versionCode + "");
            promise.resolve(versionArray);
        } catch (Exception e) {
            // Any lookup failure, such as a missing package, becomes a rejection with an empty
            // error code.
            promise.reject("", e);
        }
    }
}
