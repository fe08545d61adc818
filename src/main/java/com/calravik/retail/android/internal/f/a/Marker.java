/*
 * Empty marker interface with no methods; it only tags implementing types.
 */
package com.calravik.retail.android.internal.f.a;

public interface Marker {
}
