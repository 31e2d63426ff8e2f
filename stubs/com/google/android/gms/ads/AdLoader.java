package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Stands for Google Mobile Ads' com.google.android.gms.ads.AdLoader (19.x; part of the plain ads
 * stand-in in stubs/): loads get no fill, unless a test made ads fill; then each load brings the
 * asked number of native ads without content, on the main thread.
 */
public class AdLoader {
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener;

    private AdLoader(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return false;
    }

    public void loadAds(AdRequest adRequest, int maxNumberOfAds) {
        if (MobileAds.fillForTest && listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (int i = 0; i < maxNumberOfAds; i++) {
                    listener.onUnifiedNativeAdLoaded(new UnifiedNativeAd());
                }
            });
        }
    }

    public static class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener;

        public Builder(Context context, String adUnitID) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(listener);
        }
    }
}
