package com.google.android.gms.ads;

/**
 * Stands for Google Mobile Ads' com.google.android.gms.ads.AdListener (19.x; part of the plain ads
 * stand-in in stubs/).
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
