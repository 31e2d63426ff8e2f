package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stands for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd (19.x; part of the plain
 * ads stand-in in stubs/): a load fails with "no fill" unless a test made ads fill; a filled ad
 * shown is closed at once. Callbacks come on the main thread.
 */
public class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        boolean fill = MobileAds.fillForTest;
        main.post(() -> {
            loaded = fill;
            if (adListener != null) {
                if (fill) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void show() {
        if (loaded) {
            loaded = false;
            main.post(() -> {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            });
        }
    }
}
