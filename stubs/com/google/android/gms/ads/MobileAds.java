package com.google.android.gms.ads;

/**
 * Stands for Google Mobile Ads' com.google.android.gms.ads.MobileAds (19.x; part of the plain ads
 * stand-in in stubs/), for its test hook: every load fails with "no fill" unless a test sets
 * fillForTest.
 */
public class MobileAds {
    /** Test hook: whether the loads that follow fill. */
    public static volatile boolean fillForTest;
}
