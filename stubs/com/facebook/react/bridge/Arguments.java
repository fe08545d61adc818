// Stand-in for React Native's Arguments: no JS engine runs here; maps are plain HashMaps.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

/** Factory for the maps passed to JS. */
public final class Arguments {

    private Arguments() {
    }

    public static WritableMap createMap() {
        return new HashWritableMap();
    }

    /** WritableMap backed by a HashMap; equal when the entries are equal. */
    private static final class HashWritableMap implements WritableMap {
        private final Map<String, Object> mEntries = new HashMap<>();

        @Override
        public void putString(String key, String value) {
            mEntries.put(key, value);
        }

        @Override
        public boolean hasKey(String key) {
            return mEntries.containsKey(key);
        }

        @Override
        public String getString(String key) {
            return (String) mEntries.get(key);
        }

        @Override
        public HashMap<String, Object> toHashMap() {
            return new HashMap<>(mEntries);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof HashWritableMap && mEntries.equals(((HashWritableMap) other).mEntries);
        }

        @Override
        public int hashCode() {
            return mEntries.hashCode();
        }

        @Override
        public String toString() {
            return mEntries.toString();
        }
    }
}
