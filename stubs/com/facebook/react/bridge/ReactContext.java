// Stand-in for React Native's ReactContext: no JS engine runs here; device events that JS would
// receive are recorded instead.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

/** Context of the React instance; records the device events emitted to JS. */
public class ReactContext extends ContextWrapper {

    /** One device event as JS would receive it. */
    public static final class DeviceEvent {
        private final String mName;
        private final Object mData;

        DeviceEvent(String name, Object data) {
            mName = name;
            mData = data;
        }

        public String getName() {
            return mName;
        }

        /** The payload as emitted, e.g. a WritableMap. */
        public Object getData() {
            return mData;
        }

        @Override
        public String toString() {
            return mName + " " + mData;
        }
    }

    private final List<DeviceEvent> mEmittedEvents = new ArrayList<>();

    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEmitter = (eventName, data) -> {
        synchronized (mEmittedEvents) {
            mEmittedEvents.add(new DeviceEvent(eventName, data));
        }
    };

    public ReactContext(Context base) {
        super(base);
    }

    /** Only RCTDeviceEventEmitter is available; it records what it is given. */
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(mEmitter);
        }
        throw new IllegalArgumentException("No JS module stand-in for " + jsInterface.getName());
    }

    /** Copy of the device events emitted so far, oldest first. */
    public List<DeviceEvent> getEmittedEvents() {
        synchronized (mEmittedEvents) {
            return new ArrayList<>(mEmittedEvents);
        }
    }

    public void clearEmittedEvents() {
        synchronized (mEmittedEvents) {
            mEmittedEvents.clear();
        }
    }
}
