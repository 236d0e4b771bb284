/*
 * Plain stand-in for Google Play services location, a host program these machines lack. It hands
 * on the platform LocationManager's fix; a connection never fails, so no result is ever made.
 */
package com.google.android.gms.common;

/** The outcome of a failed connection, as OnConnectionFailedListener receives it. */
public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
