/*
 * Plain stand-in for the Facebook Audience Network ad SDK, which is not rebuilt here.
 * It never has an ad: the banner is an empty view that takes no room, and loadAd() loads nothing.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** An empty banner view. */
public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private final AdSize adSize;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
        setVisibility(GONE);
    }

    /** No ad service here: nothing is loaded and the view stays empty and hidden. */
    public void loadAd() {
    }

    /** Nothing was loaded, so there is nothing to release. */
    public void destroy() {
    }
}
