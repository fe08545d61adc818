// Stand-in for React Native's ReactActivity: no JS engine runs here; onCreate only builds the
// host's context and native modules.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/** Activity that starts the app's ReactNativeHost when created. */
public abstract class ReactActivity extends Activity {

    /** Name of the JS app component; null when the subclass does not name one. */
    protected String getMainComponentName() {
        return null;
    }

    /** The host of the Application, which must be a ReactApplication. */
    public ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactNativeHost().getReactContext();
    }
}
