// Stand-in for the Facebook SDK's React Native FBSDKPackage: a ReactPackage with no modules.
package com.facebook.reactnative.androidsdk;

import com.facebook.CallbackManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class FBSDKPackage implements ReactPackage {

    private final CallbackManager mCallbackManager;

    public FBSDKPackage(CallbackManager callbackManager) {
        mCallbackManager = callbackManager;
    }

    /** The CallbackManager this package was built with. */
    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
