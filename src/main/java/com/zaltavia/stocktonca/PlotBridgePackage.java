/*
 * Hands React Native a list holding one new PlotBridge, built on the React application context,
 * each time the framework asks this package for native modules.
 */
package com.zaltavia.stocktonca;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers PlotBridge so JS can reach it.
 */
public class PlotBridgePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new PlotBridge(reactContext));
        return modules;
    }
}
