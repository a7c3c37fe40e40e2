// Stand-in for React Native's ReactMethod: a method JS calls.
package com.facebook.react.bridge;

public @interface ReactMethod {
}
