package com.calravik.retail.android;

import android.content.BroadcastReceiver;

public abstract class GeotriggerHandler extends BroadcastReceiver {
}
