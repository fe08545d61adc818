/*
 * Hands out a connected GoogleApiClient for location and Nearby messages, building a new client
 * and blocking on its connection whenever none is held or the held one has dropped. The client
 * field is the shared state: connect fills it only on success, disconnectIfStale and
 * onConnectionSuspended clear it, and getGoogleApiClient returns it or absent. Connection failures
 * that have a resolution are retried as dispatcher tasks, up to maxRetries times until a
 * connection succeeds again.
 */
package com.calravik.retail.android.internal.b.geofence;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.calravik.retail.android.internal.Dispatcher;
import com.calravik.retail.android.internal.handlers.Task;
import com.calravik.retail.android.internal.util.Log;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;

public final class GoogleApiConnection implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleApiClientProvider {

    /**
     * Counts down on each retry after a resolvable failure and is reset to maxRetries by
     * onConnected.
     */
    private int retriesLeft;
    private final Context context;
    private final Dispatcher dispatcher;
    private final int maxRetries;
    private GoogleApiClient client;

    public GoogleApiConnection(Context context, Dispatcher dispatcher) {
        this.maxRetries = 5;
        this.retriesLeft = maxRetries;
        this.context = context;
        this.dispatcher = dispatcher;
    }

    @Override
    public final Optional<GoogleApiClient> getGoogleApiClient() {
        // Can block the calling thread while a new client connects, and blockingConnect must not
        // run on the main thread.
        this.connect();
        // Checked again after connecting, so a client that dropped in between is reported as
        // absent instead of being returned unconnected.
        this.disconnectIfStale();
        return Optionals.fromNullable(this.client);
    }

    private void disconnectIfStale() {
        try {
            if (this.client != null && !this.client.isConnected()) {
                this.client = null;
            }
        } catch (Exception e) {
            Log.warn(this.context, "BasicGoogleApiClient", "Failed to check connection status", e);
        }

    }

    /**
     * Synchronized so that concurrent callers and the retry task don't both build a client;
     * disconnectIfStale runs first so a dropped client gets replaced.
     */
    private synchronized void connect() {
        this.disconnectIfStale();
        if (this.client == null) {
            GoogleApiClient newClient = new GoogleApiClient.Builder(this.context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).addApi(Nearby.MESSAGES_API, new MessagesOptions.Builder().setPermissions(2).build()).build();
            // Waits for the outcome. On failure the new client is discarded and the field stays
            // null, so the caller gets absent.
            ConnectionResult result = newClient.blockingConnect();
            if (!result.isSuccess()) {
                Log.warn(this.context, "BasicGoogleApiClient", "Failed to connect: " + result.getErrorCode() + "-" + result.getErrorMessage() + "-" + result.hasResolution(), (Throwable)null);
                return;
            }

            this.client = newClient;
        }

    }

    @Override
    public final void onConnected(Bundle bundle) {
        this.retriesLeft = maxRetries;
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        // Only the log message depends on the cause.
        if (cause == 2) {
            Log.warn(this.context, "BasicGoogleApiClient", "Google Play Services suspended due to peer device connection lost.");
        } else if (cause == 1) {
            Log.warn(this.context, "BasicGoogleApiClient", "Google Play Services suspended because service was killed.");
        } else {
            Log.warn(this.context, "BasicGoogleApiClient", "Google Play Services suspended because of unknown reason.");
        }

        try {
            if (this.client != null) {
                this.client.disconnect();
            }
        } catch (Exception e) {
            Log.warn(this.context, "BasicGoogleApiClient", "Failed to close connection to Google Play Services", e);
        }

        // Always disconnected and cleared, so the next getGoogleApiClient call reconnects
        // whatever the cause.
        this.client = null;
    }

    @Override
    public final void onConnectionFailed(final ConnectionResult result) {
        // Posted to the dispatcher, so the retry, which calls the blocking connect, runs as a
        // dispatcher task and not inside the failure callback.
        this.dispatcher.post(new Task() {
            @Override
            public final void run() {
                try {
                    if (result.hasResolution()) {
                        Log.warn(GoogleApiConnection.this.context, "BasicGoogleApiClient", "Google Play Services connection stopped, trying to reconnect. Reason for connection failure: %s", result.getErrorMessage());
                        // Reconnects at most maxRetries times between successful connections, and only when
                        // the failure has a resolution.
                        if (GoogleApiConnection.this.retriesLeft > 0) {
                            GoogleApiConnection.this.retriesLeft--;
                            GoogleApiConnection.this.connect();
                        }
                    } else {
                        Log.warn(GoogleApiConnection.this.context, "BasicGoogleApiClient", "Google Play Services connection stopped because: %s", result.getErrorMessage());
                    }
                } catch (Exception e) {
                    Log.warn(GoogleApiConnection.this.context, "BasicGoogleApiClient", "Error in handling connection failure", e);
                }

            }
        });
    }
}
