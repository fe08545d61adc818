package com.calravik.retail.android.internal.storage;

import com.calravik.retail.android.internal.data.ClientStore;
import com.calravik.retail.android.internal.util.Optional;

import java.util.UUID;

/**
 * The install id is the settings' device id. The first call without one stores a random UUID, so
 * every later call returns that same value.
 */
public final class SettingsClientStore implements ClientStore {
	private final SettingsStore settings;

	public SettingsClientStore(final SettingsStore settings) {
		this.settings = settings;
	}

	@Override
	public synchronized String getInstallId() {
		final Optional<String> deviceId = settings.getDeviceId();
		if (!deviceId.isEmpty() && deviceId.get() != null) {
			return deviceId.get();
		}
		final String installId = UUID.randomUUID().toString();
		settings.setDeviceId(installId);
		return installId;
	}
}
