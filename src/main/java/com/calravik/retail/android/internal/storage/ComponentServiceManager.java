package com.calravik.retail.android.internal.storage;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.calravik.retail.android.PlotTaskService;

/**
 * Switches the SDK's background job service on or off with the service. The broadcast receiver
 * stays enabled, because the SDK is enabled again through it.
 */
public final class ComponentServiceManager implements ServiceManager {
	private final Context context;

	public ComponentServiceManager(final Context context) {
		this.context = context;
	}

	@Override
	public void setServiceEnabled(final boolean enabled) {
		final ComponentName taskService = new ComponentName(context, PlotTaskService.class);
		context.getPackageManager().setComponentEnabledSetting(
				taskService,
				enabled
						? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
}
