// Stand-in for React Native's NativeModule: no JS engine runs here.
package com.facebook.react.bridge;

/** A Java module that JS finds by name. */
public interface NativeModule {

    String getName();
}
