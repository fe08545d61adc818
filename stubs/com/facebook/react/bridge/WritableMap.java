// Stand-in for React Native's WritableMap: no JS engine runs here; the entries stay readable.
package com.facebook.react.bridge;

import java.util.HashMap;

/** A string-keyed map handed to JS; create one with Arguments.createMap(). */
public interface WritableMap {

    void putString(String key, String value);

    boolean hasKey(String key);

    String getString(String key);

    /** Copy of the entries. */
    HashMap<String, Object> toHashMap();
}
