// Stand-in for React Native's ReactApplication: holds the host.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
