package com.google.android.gms.ads.formats;

import java.util.Collections;
import java.util.List;

/**
 * Stands for Google Mobile Ads' com.google.android.gms.ads.formats.UnifiedNativeAd (19.x; part of
 * the plain ads stand-in in stubs/): an ad without content; a test may subclass it to give some.
 */
public class UnifiedNativeAd {
    public String getHeadline() {
        return null;
    }

    public String getBody() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public NativeAd.Image getIcon() {
        return null;
    }

    public List<NativeAd.Image> getImages() {
        return Collections.emptyList();
    }

    public void destroy() {
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
