package com.facebook.ads;

/**
 * Stands for Facebook Audience Network's com.facebook.ads.AdError (5.x; part of the plain ads
 * stand-in in stubs/).
 */
public class AdError {
    public static final AdError NO_FILL = new AdError();

    private AdError() {
    }
}
