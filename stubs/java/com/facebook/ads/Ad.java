/*
 * Plain stand-in for the Facebook Audience Network ad SDK, which is not rebuilt here.
 * It never has an ad: nothing is ever loaded or shown.
 */
package com.facebook.ads;

/** Marks an ad object, as the listener callbacks receive it. */
public interface Ad {
}
