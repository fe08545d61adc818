package com.calravik.retail.android.internal.util;

/**
 * An Optional holding a value. The value may be null, as a stored SQL NULL reads back.
 */
public final class Present<T> extends Optional<T> {
    private final T value;

    public Present(T value) {
        this.value = value;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public T getOrElse(T other) {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Present && java.util.Objects.equals(value, ((Present<?>) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "Present(" + value + ")";
    }
}
