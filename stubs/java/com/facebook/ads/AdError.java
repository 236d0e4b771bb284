/*
 * Plain stand-in for the Facebook Audience Network ad SDK, which is not rebuilt here.
 * It never has an ad: every load ends with this error ("no fill").
 */
package com.facebook.ads;

/** The reason a load failed, handed to the listener's onError. */
public class AdError {
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
