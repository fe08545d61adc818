// Stand-in for React Native's ReactNativeHost: no JS engine runs here; it only builds one
// context and the native modules of getPackages(), and lets a run call @ReactMethods as JS would.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the app's packages and, once created, its context and modules (per instance). */
public abstract class ReactNativeHost {

    private final Application mApplication;
    private ReactApplicationContext mReactContext;
    private List<ReactPackage> mPackages;
    private Map<String, NativeModule> mModules;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    protected final Application getApplication() {
        return mApplication;
    }

    /** True once getReactContext (ReactActivity.onCreate) has built the context. */
    public synchronized boolean hasReactContext() {
        return mReactContext != null;
    }

    /**
     * Returns this host's context, building it on first call: one ReactApplicationContext, then
     * every module of getPackages() keyed by getName(). A repeated name throws, as in React Native.
     */
    public synchronized ReactApplicationContext getReactContext() {
        if (mReactContext == null) {
            ReactApplicationContext context = new ReactApplicationContext(mApplication);
            List<ReactPackage> packages = new ArrayList<>(getPackages());
            Map<String, NativeModule> modules = new LinkedHashMap<>();
            for (ReactPackage reactPackage : packages) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    if (modules.put(module.getName(), module) != null) {
                        throw new IllegalStateException("Duplicate native module: " + module.getName());
                    }
                }
            }
            mPackages = Collections.unmodifiableList(packages);
            mModules = Collections.unmodifiableMap(modules);
            mReactContext = context;
        }
        return mReactContext;
    }

    /** The packages the context was built from, in getPackages() order. */
    public List<ReactPackage> getReactPackages() {
        getReactContext();
        return mPackages;
    }

    /** Modules by name, in registration order. */
    public Map<String, NativeModule> getNativeModules() {
        getReactContext();
        return mModules;
    }

    /** The module JS would find under this name, or null. */
    public NativeModule getNativeModule(String name) {
        return getNativeModules().get(name);
    }

    /**
     * Calls a @ReactMethod as JS would: by module name, method name and argument count. Exceptions
     * thrown by the method come out unwrapped.
     */
    public Object invoke(String moduleName, String methodName, Object... args) {
        NativeModule module = getNativeModule(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module named " + moduleName);
        }
        Object[] callArgs = args == null ? new Object[0] : args;
        for (Method method : module.getClass().getMethods()) {
            if (method.isAnnotationPresent(ReactMethod.class)
                    && method.getName().equals(methodName)
                    && method.getParameterCount() == callArgs.length) {
                try {
                    return method.invoke(module, callArgs);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException(cause);
                }
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName
                + " taking " + callArgs.length + " argument(s)");
    }
}
