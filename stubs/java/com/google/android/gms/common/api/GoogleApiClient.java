/*
 * Plain stand-in for Google Play services location, a host program these machines lack. It hands
 * on the platform LocationManager's fix (see LocationServices). Here the client always connects:
 * connect() calls onConnected(null) on the callbacks, later, on the main looper.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/** A connection to the (stand-in) location service. */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /** Any API is accepted; only LocationServices.API is offered. */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, failedListeners);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;
    /** Counts connections, so a callback posted for an earlier one is dropped. */
    private int connectionCount;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks,
                            List<OnConnectionFailedListener> failedListeners) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
    }

    /** The context the stand-in location service reads the platform LocationManager from. */
    public Context getContext() {
        return context;
    }

    /** Connects at once; onConnected(null) follows on the main looper. */
    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        final int thisConnection = ++connectionCount;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected || thisConnection != connectionCount) {
                    return;
                }
                for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
                    callback.onConnected(null);
                }
            }
        });
    }

    /** Disconnects; location updates asked for through this client stop. */
    public void disconnect() {
        connected = false;
        connectionCount++;
    }

    public boolean isConnected() {
        return connected;
    }
}
