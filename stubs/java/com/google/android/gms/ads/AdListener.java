package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK class AdListener: the banner callbacks that
 * {@link AdView} reports to; both are empty so callers override only what they need.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
