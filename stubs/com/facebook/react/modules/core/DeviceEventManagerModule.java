// Stand-in for React Native's DeviceEventManagerModule: no JS engine runs here; only the emitter
// interface is kept.
package com.facebook.react.modules.core;

/** Holder of the JS device event emitter interface. */
public final class DeviceEventManagerModule {

    private DeviceEventManagerModule() {
    }

    /** Sends an event to JS listeners (recorded by ReactContext here). */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
