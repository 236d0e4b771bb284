/*
 * Plain stand-in for the Facebook Audience Network ad SDK, which is not rebuilt here.
 * It never has an ad: loadAd() reports "no fill" to the listener on the main looper,
 * isAdLoaded() is always false and show() shows nothing.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A full-screen ad that never loads. */
public class InterstitialAd implements Ad {
    /** The error code the real service uses for "no ad to show". */
    private static final int NO_FILL = 1001;

    private final Context context;
    private final String placementId;
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /** Reports a failed load (no fill) to the listener, later, on the main looper. */
    public void loadAd() {
        final InterstitialAdListener current = listener;
        if (current == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                current.onError(InterstitialAd.this, new AdError(NO_FILL, "No fill"));
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    /** Nothing is loaded, so nothing is shown. */
    public boolean show() {
        return false;
    }
}
