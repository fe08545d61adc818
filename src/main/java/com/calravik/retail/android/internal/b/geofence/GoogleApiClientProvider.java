/*
 * Supplies a GoogleApiClient wrapped in Optional; callers here return early when it is empty.
 */
package com.calravik.retail.android.internal.b.geofence;

import com.google.android.gms.common.api.GoogleApiClient;
import com.calravik.retail.android.internal.util.Optional;

public interface GoogleApiClientProvider {
    Optional<GoogleApiClient> getGoogleApiClient();
}
