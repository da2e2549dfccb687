package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener: the ad service is not rebuilt here, and since no ad
 * ever loads, the stand-ins never call these.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
