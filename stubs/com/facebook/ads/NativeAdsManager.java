package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Stands for Facebook Audience Network's com.facebook.ads.NativeAdsManager (5.x; part of the plain
 * ads stand-in in stubs/): a load fails with "no fill", unless a test made ads fill; then it brings
 * the asked number of ads without content. Callbacks come on the main thread.
 */
public class NativeAdsManager {
    private final Context context;
    private final String placementId;
    private final int numAdsRequested;
    private final Queue<NativeAd> ads = new ArrayDeque<>();
    private Listener listener;
    private boolean loaded;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        this.context = context;
        this.placementId = placementId;
        this.numAdsRequested = numAdsRequested;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds(NativeAdBase.MediaCacheFlag mediaCacheFlag) {
        boolean fill = AudienceNetworkAds.fillForTest;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                for (int i = 0; i < numAdsRequested; i++) {
                    ads.add(new NativeAd(context, placementId));
                }
                loaded = true;
            }
            if (listener != null) {
                if (fill) {
                    listener.onAdsLoaded();
                } else {
                    listener.onAdError(AdError.NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public NativeAd nextNativeAd() {
        return ads.poll();
    }

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }
}
