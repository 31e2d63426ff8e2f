package com.google.android.gms.ads.rewarded;

/**
 * Stands for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardItem (19.x; part of the
 * plain ads stand-in in stubs/, which never grants one).
 */
public interface RewardItem {
}
