/*
 * Plain stand-in for the Google Mobile Ads SDK (Play services ads), which is not rebuilt here.
 * It never has an ad: loadAd() reports onAdFailedToLoad(ERROR_CODE_NO_FILL) to the listener on
 * the main looper, isLoaded() is always false and show() shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A full-screen ad that never loads. */
public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports a failed load (no fill) to the listener, later, on the main looper. */
    public void loadAd(AdRequest adRequest) {
        final AdListener current = adListener;
        if (current == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                current.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is loaded, so nothing is shown. */
    public void show() {
    }
}
