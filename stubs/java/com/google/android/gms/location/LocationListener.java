/*
 * Plain stand-in for Google Play services location, a host program these machines lack. It hands
 * on the platform LocationManager's fix to this listener.
 */
package com.google.android.gms.location;

import android.location.Location;

/** Receives location fixes asked for with FusedLocationApi.requestLocationUpdates. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
