package com.google.android.gms.ads;

/**
 * Stands for Google Mobile Ads' com.google.android.gms.ads.AdRequest (19.x; part of the plain ads
 * stand-in in stubs/).
 */
public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
