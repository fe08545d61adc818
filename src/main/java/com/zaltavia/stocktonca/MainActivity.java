package com.zaltavia.stocktonca;

import com.facebook.react.ReactActivity;

/**
 * The app's single activity; React Native renders the JS app into it.
 */
public class MainActivity extends ReactActivity {

    /**
     * Prefix of the Plot broadcast actions that PlotNotificationEventReceiver forwards.
     */
    public static final String PACKAGE_NAME = BuildConfig.APPLICATION_ID;

    @Override
    protected String getMainComponentName() {
        // Must match the name the JS side registers its root component under.
        return "stocktonca";
    }
}
