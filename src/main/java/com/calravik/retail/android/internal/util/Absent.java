/*
 * The empty Optional: isEmpty returns true, get throws IllegalStateException, and getOrElse
 * returns its argument.
 */
package com.calravik.retail.android.internal.util;

/**
 * The empty Optional. One shared instance serves every type.
 */
public final class Absent<T> extends Optional<T> {
    private static final Absent<Object> INSTANCE = new Absent<>();

    private Absent() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Absent<T> instance() {
        // The unchecked cast holds because Absent stores no value of T, so one shared instance
        // fits every type.
        return (Absent<T>) INSTANCE;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public T get() {
        throw new IllegalStateException("No value present");
    }

    @Override
    public T getOrElse(T other) {
        return other;
    }

    @Override
    public String toString() {
        return "Absent";
    }
}
