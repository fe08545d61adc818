package com.calravik.retail.android.internal.handlers;

/**
 * A unit of work for the Dispatcher.
 */
public interface Task extends Runnable {
}
