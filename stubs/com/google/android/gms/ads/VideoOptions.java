package com.google.android.gms.ads;

/**
 * Stands for Google Mobile Ads' com.google.android.gms.ads.VideoOptions (19.x; part of the plain ads
 * stand-in in stubs/).
 */
public class VideoOptions {
    private VideoOptions() {
    }

    public static class Builder {
        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
