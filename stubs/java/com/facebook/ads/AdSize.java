/*
 * Plain stand-in for the Facebook Audience Network ad SDK, which is not rebuilt here.
 * It never has an ad; the size only sets the height of the empty banner view.
 */
package com.facebook.ads;

/** Banner sizes; only the one the app asks for. */
public enum AdSize {
    BANNER_HEIGHT_50(50);

    private final int heightDp;

    AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeight() {
        return heightDp;
    }
}
