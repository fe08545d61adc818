// Stand-in for React Native's ReactApplication: no JS engine runs here.
package com.facebook.react;

/** Implemented by the Application so the activity can find the app's ReactNativeHost. */
public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
