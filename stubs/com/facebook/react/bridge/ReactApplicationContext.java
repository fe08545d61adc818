// Stand-in for React Native's ReactApplicationContext: no JS engine runs here.
package com.facebook.react.bridge;

import android.content.Context;

/** The context the host hands to packages and modules. */
public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context) {
        super(context);
    }
}
