// Stand-in for React Native's ReactContextBaseJavaModule: no JS engine runs here.
package com.facebook.react.bridge;

import java.util.Collections;
import java.util.Map;

/** Base of native modules that keep their ReactApplicationContext. */
public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    @Override
    public abstract String getName();

    /** Constants exported to JS; none unless overridden. */
    public Map<String, Object> getConstants() {
        return Collections.emptyMap();
    }

    /** Called when the React instance that made this module is torn down; nothing by default. */
    public void onCatalystInstanceDestroy() {
    }

    public final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }
}
