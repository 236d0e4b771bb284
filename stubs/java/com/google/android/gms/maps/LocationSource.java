/*
 * Plain stand-in for Google Play services (maps), a host program these machines lack. The location
 * stand-in hands on the platform LocationManager's fix; this is only the listener type.
 */
package com.google.android.gms.maps;

import android.location.Location;

/** A source of locations; only its listener type is used. */
public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
