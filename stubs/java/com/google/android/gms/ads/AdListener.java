/*
 * Plain stand-in for the Google Mobile Ads SDK (Play services ads), which is not rebuilt here.
 * It never has an ad: of these callbacks only onAdFailedToLoad is ever called.
 */
package com.google.android.gms.ads;

/** Ad callbacks; each does nothing unless overridden. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
