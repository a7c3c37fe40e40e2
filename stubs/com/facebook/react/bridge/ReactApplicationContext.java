// Stand-in for React Native's ReactApplicationContext: holds the modules and what JS is sent.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    public final Map<String, NativeModule> nativeModules = new HashMap<>();
    public final List<Object[]> jsCalls = new ArrayList<>();

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /**
     * Calls are only logged and kept in jsCalls, not sent to JavaScript as React Native does.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
                new Class<?>[] {jsInterface}, (proxy, method, args) -> {
                    Log.d("ReactNativeJS", method.getName() + " " + Arrays.toString(args));
                    jsCalls.add(args);
                    return null;
                }));
    }
}
