/*
 * React Native module that lets JS call into the Plot library. Each ReactMethod passes its
 * arguments unchanged to the matching static Plot method, and the module keeps no state of its
 * own.
 */
package com.zaltavia.stocktonca;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.calravik.retail.android.Plot;

public class PlotBridge extends ReactContextBaseJavaModule {

    public PlotBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void enable() {
        // Called from JS to enable Plot.
        Plot.enable();
    }

    @ReactMethod
    public void setStringSegmentationProperty(String key, String value) {
        // Called from JS to set a segmentation property
        Plot.setStringSegmentationProperty(key, value);
    }

    @Override
    public String getName() {
        // JS finds this module under this name.
        return "PlotBridge";
    }
}
