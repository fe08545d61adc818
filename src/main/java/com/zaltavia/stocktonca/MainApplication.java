/*
 * Sets up the Android application for a React Native app. A single static Facebook CallbackManager
 * is shared between the FBSDKPackage in the package list and callers of getCallbackManager. The
 * ReactNativeHost lists the native packages the JS bundle can reach: a fixed list plus an optional
 * Viro package found by reflection, which is left out when the library is absent. onCreate then
 * initialises the Facebook SDK, the native library loader and the Plot library, in that order.
 */
package com.zaltavia.stocktonca;

import android.support.multidex.MultiDexApplication;

import cl.json.RNSharePackage;

import com.BV.LinearGradient.LinearGradientPackage;
import com.PTR.IDFA.IDFAPackage;
import com.agontuk.RNFusedLocation.RNFusedLocationPackage;
import com.airbnb.android.react.maps.MapsPackage;
import com.brentvatne.react.ReactVideoPackage;
import com.dieam.reactnativepushnotification.ReactNativePushNotificationPackage;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.reactnative.androidsdk.FBSDKPackage;
import com.facebook.soloader.SoLoader;
import com.calravik.retail.android.Plot;
import com.geektime.rnonesignalandroid.ReactNativeOneSignalPackage;
import com.joshblour.reactnativeheading.ReactNativeHeadingPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.reactlibrary.securekeystore.RNSecureKeyStorePackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.netinfo.NetInfoPackage;
import com.smixx.fabric.FabricPackage;
import com.wix.interactable.Interactable;

import io.invertase.firebase.RNFirebasePackage;
import io.invertase.firebase.analytics.RNFirebaseAnalyticsPackage;
import io.invertase.firebase.fabric.crashlytics.RNFirebaseCrashlyticsPackage;
import io.invertase.firebase.instanceid.RNFirebaseInstanceIdPackage;
import io.realm.react.RealmReactPackage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.devio.rn.splashscreen.SplashScreenReactPackage;
import org.wonday.orientation.OrientationPackage;

public class MainApplication extends MultiDexApplication implements ReactApplication {

  /**
   * Static and created when the class loads, so every caller of getCallbackManager and the
   * FBSDKPackage below share this one instance.
   */
  private static CallbackManager mCallbackManager = CallbackManager.Factory.create();

  protected static CallbackManager getCallbackManager() {
    return mCallbackManager;
  }

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Developer support follows the build's DEBUG flag, which BuildConfig sets to false in this
      // release build.
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
        // Resolved first so the fixed list below does not depend on whether the optional library
        // is on the classpath.
        ReactPackage viroPackage = getViroReactPackage();
        List<ReactPackage> baseList = Arrays.asList(
          new MainReactPackage(),
          new RNSecureKeyStorePackage(),
          new FBSDKPackage(mCallbackManager),
          new AsyncStoragePackage(),
          new NetInfoPackage(),
          new ReactNativeOneSignalPackage(),
          new OrientationPackage(),
          new ReactVideoPackage(),
          new FabricPackage(),
          new Interactable(),
          new ReactNativeHeadingPackage(),
          new RealmReactPackage(),
          new IDFAPackage(),
          new RNFirebasePackage(),
          new RNFirebaseAnalyticsPackage(),
          new RNFirebaseCrashlyticsPackage(),
          new RNFirebaseInstanceIdPackage(),
          new LinearGradientPackage(),
          new MapsPackage(),
          new RNSharePackage(),
          new SplashScreenReactPackage(),
          new ReactNativePushNotificationPackage(),
          new PlotBridgePackage(),
          new PlotNotificationManagerPackage(),
          new RNDeviceInfo(),
          new RNFusedLocationPackage()
        );
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before the
        // optional package can be appended.
        List<ReactPackage> packages = new ArrayList<>(baseList);
        // Null means the Viro classes could not be found or built, and the app then runs without
        // that package.
        if (viroPackage != null) {
          packages.add(viroPackage);
        }
        return packages;
    }

    @Override
    protected String getJSMainModuleName() {
      // Name of the JS entry module the host loads.
      return "index";
    }

    // Builds ReactViroPackage with the GVR platform value through reflection only, so this code
    // compiles without that library. Any failure along the way returns null: a missing class, a
    // missing method or constructor, or an exception thrown while invoking them.
    protected ReactPackage getViroReactPackage(){
      try {
        // Loaded via reflection so the Viro package stays optional.
        Class<?> viroPlatformClass = Class.forName("com.viromedia.bridge.ReactViroPackage$ViroPlatform");
        Method valueOfMethod = viroPlatformClass.getMethod("valueOf", String.class);

        // valueOf is static, so the receiver is null; it turns the name GVR into the enum constant
        // the constructor takes.
        Object viroGvrPlatformEnum = valueOfMethod.invoke(null, "GVR");
        Class<?> reactViroPackageClass = Class.forName("com.viromedia.bridge.ReactViroPackage");
        // The constructor is looked up by the enum's class, which must match its declared
        // parameter type exactly.
        Constructor<?> reactViroPackageConstructor = reactViroPackageClass.getConstructor(viroPlatformClass);
        Object viroPackage = reactViroPackageConstructor.newInstance(viroGvrPlatformEnum);
        return (ReactPackage) viroPackage;
      }
      catch (Exception e) {
        //Nothing to do here. We always return null in this case, even if we encounter an exception.
      }
      return null;
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs once per process, before any activity starts the React host.
    FacebookSdk.sdkInitialize(getApplicationContext());
    // React Native loads its native libraries through SoLoader, so this must precede their use;
    // false turns off native exopackage loading.
    SoLoader.init(this, /* native exopackage */ false);
    // Plot.init runs here so it comes before any Plot.enable or setStringSegmentationProperty call
    // that PlotBridge forwards from JS.
    Plot.init(this);
  }
}
