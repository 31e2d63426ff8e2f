package com.facebook.ads;

/**
 * Stands for Facebook Audience Network's com.facebook.ads.NativeAdBase (5.x; part of the plain ads
 * stand-in in stubs/): an ad without content.
 */
public abstract class NativeAdBase {
    public enum MediaCacheFlag {
        NONE, ALL
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdHeadline() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public boolean isAdInvalidated() {
        return false;
    }

    public void unregisterView() {
    }

    public void destroy() {
    }
}
