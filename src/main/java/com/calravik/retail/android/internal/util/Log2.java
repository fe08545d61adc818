package com.calravik.retail.android.internal.util;

/**
 * The name some classes log under; Log holds the one implementation.
 */
public final class Log2 extends Log {
    private Log2() {
    }
}
