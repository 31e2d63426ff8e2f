package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Stands for Google Mobile Ads' com.google.android.gms.ads.formats.NativeAd (19.x; part of the plain
 * ads stand-in in stubs/), for its Image type.
 */
public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }
}
