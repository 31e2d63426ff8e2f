package com.google.android.gms.ads.rewarded;

/**
 * Stands for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardedAdLoadCallback (19.x;
 * part of the plain ads stand-in in stubs/).
 */
public class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
