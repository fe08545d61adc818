package com.calravik.retail.android.internal.util;

/**
 * A value that may be missing. Present holds one, Absent holds none. Two optionals are equal when
 * both are absent or both hold equal values.
 */
public abstract class Optional<T> {
    Optional() {
    }

    public abstract boolean isEmpty();

    /**
     * Same as isEmpty; both names are in use.
     */
    public final boolean isAbsent() {
        return isEmpty();
    }

    /**
     * Throws IllegalStateException when absent.
     */
    public abstract T get();

    public abstract T getOrElse(T other);
}
