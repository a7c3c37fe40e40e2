// Stand-in for React Native's RCTNativeAppEventEmitter: the JS side's event emitter.
package com.facebook.react.modules.core;

public interface RCTNativeAppEventEmitter {
    void emit(String appEventName, Object data);
}
