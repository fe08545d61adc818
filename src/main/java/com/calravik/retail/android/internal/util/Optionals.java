package com.calravik.retail.android.internal.util;

public final class Optionals {
    private Optionals() {
    }

    /**
     * Null gives Absent, anything else Present.
     */
    public static <T> Optional<T> fromNullable(T value) {
        return value == null ? Absent.<T>instance() : new Present<>(value);
    }
}
