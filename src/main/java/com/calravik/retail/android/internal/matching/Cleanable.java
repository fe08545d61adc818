/*
 * Declares a single clear operation for objects whose held state can be wiped.
 */
package com.calravik.retail.android.internal.matching;

public interface Cleanable {
    void clear();
}
