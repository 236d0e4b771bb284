/*
 * Plain stand-in for the Google Mobile Ads SDK (Play services ads), which is not rebuilt here.
 * It never has an ad; the app only declares a field of this type. It is an empty, hidden view.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** An empty native ad view. */
public class NativeExpressAdView extends FrameLayout {
    public NativeExpressAdView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }
}
