package com.google.android.gms.ads.rewarded;

/**
 * Stands for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardedAdCallback (19.x; part
 * of the plain ads stand-in in stubs/, which never calls onUserEarnedReward).
 */
public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
