/*
 * Plain stand-in for the Facebook Audience Network ad SDK, which is not rebuilt here.
 * It never has an ad; the app only declares a field of this type.
 */
package com.facebook.ads;

/** A native ad; never created or loaded here. */
public class NativeAd implements Ad {
}
