/*
 * Static facade over the SDK. init stores the application context and forwards the JSON config;
 * every later call builds an intent that send addresses explicitly to PlotBroadcastHandler. init
 * must run first, since send depends on the stored context.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravik.retail.android.internal.SdkComponents;
import com.calravik.retail.android.internal.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Scanner;

/**
 * The SDK's entry points for the app. init reads the app's assets/plotconfig.json and hands its
 * settings to the SDK; the other calls send the SDK its control intents.
 */
public final class Plot {
    private static Context context;

    private Plot() {
    }

    public static void init(Context appContext) {
        // Set before the config is read, so enable and setStringSegmentationProperty still work
        // when plotconfig.json is missing or invalid.
        context = appContext.getApplicationContext();
        JSONObject config;
        try (InputStream in = context.getAssets().open("plotconfig.json")) {
            // The \A delimiter makes next() return the whole stream as one token.
            config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            Log.warn(context, "Plot", "Failed to read plotconfig.json", e);
            return;
        }
        String serverUrl = config.optString("server_url", null);
        if (serverUrl != null) {
            SdkComponents.get(context).settings.setServerUrl(serverUrl);
        }
        Bundle keys = new Bundle();
        for (Iterator<String> it = config.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = config.opt(key);
            // Booleans and Integers keep their type. Any other value, such as 2.5 or a nested
            // object, is stored as its string form. A string server_url is skipped because it was
            // written directly to settings above.
            if (value instanceof Boolean) {
                keys.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                keys.putInt(key, (Integer) value);
            } else if (!"server_url".equals(key)) {
                keys.putString(key, String.valueOf(value));
            }
        }
        send(new Intent("com.calravik.settings").putExtra("keys", keys));
    }

    public static void enable() {
        send(new Intent("com.calravik.internal.start_service"));
    }

    public static void setStringSegmentationProperty(String key, String value) {
        Bundle keys = new Bundle();
        // Key and value travel together as one two-element array under "property".
        keys.putStringArray("property", new String[]{key, value});
        send(new Intent("com.calravik.settings").putExtra("keys", keys));
    }

    private static void send(Intent intent) {
        intent.setClass(context, PlotBroadcastHandler.class);
        context.sendBroadcast(intent);
    }
}
