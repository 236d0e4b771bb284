/*
 * Plain stand-in for Google Play services location, a host program these machines lack. It hands
 * on the platform LocationManager's fix: requestLocationUpdates first delivers the newest last
 * known fix of the GPS and network providers, then forwards the fixes those providers report,
 * all on the main looper, until the request's number of updates is reached, the listener is
 * removed or the client disconnects. Missing location permission (SecurityException) or a
 * missing provider just means no fix from it.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** Entry point of the (stand-in) fused location service. */
public class LocationServices {

    /** The API to add to a GoogleApiClient.Builder. */
    public static final Object API = "LocationServices.API";

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, Forwarder> active = new HashMap<LocationListener, Forwarder>();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        FusedLocationProviderApi() {
        }

        /** Starts handing fixes to the listener; a request already made for it is replaced. */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            removeLocationUpdates(client, listener);
            final Forwarder forwarder = new Forwarder(client, request, listener);
            synchronized (active) {
                active.put(listener, forwarder);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    forwarder.begin();
                }
            });
        }

        /** Stops the fixes for this listener. */
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            Forwarder old;
            synchronized (active) {
                old = active.remove(listener);
            }
            if (old != null) {
                old.end();
            }
        }

        /** Ends a forwarder that is done, unless a newer request has replaced it already. */
        private void drop(Forwarder forwarder) {
            synchronized (active) {
                if (active.get(forwarder.listener) == forwarder) {
                    active.remove(forwarder.listener);
                }
            }
            forwarder.end();
        }

        /** Hands the platform's fixes to one listener. */
        private class Forwarder implements android.location.LocationListener {
            private final GoogleApiClient client;
            private final LocationRequest request;
            private final LocationListener listener;
            private final LocationManager locationManager;
            private int remaining;
            private boolean ended;

            Forwarder(GoogleApiClient client, LocationRequest request, LocationListener listener) {
                this.client = client;
                this.request = request;
                this.listener = listener;
                this.remaining = request.numUpdates;
                this.locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            }

            /** The newest last known fix first, then the providers' live fixes. */
            void begin() {
                if (ended || locationManager == null) {
                    return;
                }
                Location newest = null;
                for (String provider : PROVIDERS) {
                    try {
                        Location last = locationManager.getLastKnownLocation(provider);
                        if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                            newest = last;
                        }
                    } catch (SecurityException | IllegalArgumentException e) {
                        // no permission or no such provider: no fix from it
                    }
                }
                if (newest != null) {
                    onLocationChanged(new Location(newest));
                }
                if (ended) {
                    return;
                }
                long minTime = Math.max(0L, Math.min(request.fastestInterval, request.interval));
                for (String provider : PROVIDERS) {
                    try {
                        if (locationManager.isProviderEnabled(provider)) {
                            locationManager.requestLocationUpdates(provider, minTime, 0f, this, Looper.getMainLooper());
                        }
                    } catch (SecurityException | IllegalArgumentException e) {
                        // no permission or no such provider: no fixes from it
                    }
                }
            }

            void end() {
                ended = true;
                if (locationManager != null) {
                    try {
                        locationManager.removeUpdates(this);
                    } catch (RuntimeException e) {
                        // nothing was registered
                    }
                }
            }

            @Override
            public void onLocationChanged(Location location) {
                if (ended || location == null) {
                    return;
                }
                if (!client.isConnected()) {
                    drop(this);
                    return;
                }
                if (--remaining <= 0) {
                    drop(this);
                }
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }
    }
}
