// Stand-in for React Native's NativeModule (host program): the members the host calls.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void invalidate();
}
