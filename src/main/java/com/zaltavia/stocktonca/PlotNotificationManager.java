/*
 * React Native module that turns local broadcasts about Plot notifications into JS device events.
 * Its constructor registers one inner receiver for both the received and the opened action. The
 * receiver copies the id, message and data of the SentNotification extra into a map and emits it,
 * using the broadcast action as the event name. getConstants gives JS both action strings so
 * listeners can subscribe by the same names, and onCatalystInstanceDestroy unregisters the
 * receiver.
 */
package com.zaltavia.stocktonca;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.calravik.retail.android.SentNotification;

import java.util.HashMap;
import java.util.Map;

public class PlotNotificationManager extends ReactContextBaseJavaModule {
    /**
     * Each string serves as both the local broadcast action and the JS event name, since the
     * receiver emits under intent.getAction().
     */
    protected static final String PLOT_NOTIFICATION_RECEIVED = "CalraVik/notificationReceived";
    protected static final String PLOT_NOTIFICATION_OPENED = "CalraVik/notificationOpened";

    /**
     * Keys under which JS reads the two action strings from the module constants.
     */
    private static final String PLOT_NOTIFICATION_RECEIVED_KEY = "NOTIFICATION_RECEIVED";
    private static final String PLOT_NOTIFICATION_OPENED_KEY = "NOTIFICATION_OPENED";

    private LocalBroadcastReceiver mLocalBroadcastReceiver;
    /**
     * Kept so the inner receiver can reach the JS event emitter and onCatalystInstanceDestroy can
     * unregister from the same LocalBroadcastManager.
     */
    private ReactContext mReactContext;

    public PlotNotificationManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;

        // Instantiate local broadcast receiver...
        mLocalBroadcastReceiver = new LocalBroadcastReceiver();

        // ...and register local broadcast receiver.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(reactContext);
        // The same receiver is registered under two filters; the single unregisterReceiver call
        // later removes both registrations.
        broadcastManager.registerReceiver(mLocalBroadcastReceiver, new IntentFilter(PLOT_NOTIFICATION_RECEIVED));
        broadcastManager.registerReceiver(mLocalBroadcastReceiver, new IntentFilter(PLOT_NOTIFICATION_OPENED));
    }

    @Override
    public Map<String, Object> getConstants() {
        // Built anew on each call; for example, JS sees NOTIFICATION_RECEIVED mapped to
        // CalraVik/notificationReceived.
        Map<String, Object> constants = new HashMap<>();
        constants.put(PLOT_NOTIFICATION_RECEIVED_KEY, PLOT_NOTIFICATION_RECEIVED);
        constants.put(PLOT_NOTIFICATION_OPENED_KEY, PLOT_NOTIFICATION_OPENED);
        return constants;
    }

    @Override
    public String getName() {
        return "PlotNotificationManager";
    }

    /**
     * A reload builds a new module with its own receiver, so this one stops listening.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        LocalBroadcastManager.getInstance(mReactContext).unregisterReceiver(mLocalBroadcastReceiver);
    }

    /**
     * Non-static inner class, so it reads the outer module's mReactContext.
     */
    public class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra must be present, since its getters are called below without a null check.
            SentNotification notification = intent.getParcelableExtra("notification");

            WritableMap map = Arguments.createMap();
            map.putString("identifier", notification.getId());
            map.putString("message", notification.getMessage());
            // Notification data goes out under the key action, next to identifier and message.
            map.putString("action", notification.getData());

            // The event name is the broadcast action, so JS subscribes with the constant values,
            // for example CalraVik/notificationOpened.
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(intent.getAction(), map);
        }
    }
}
