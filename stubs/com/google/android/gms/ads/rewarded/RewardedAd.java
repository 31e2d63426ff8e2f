package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

/**
 * Stands for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardedAd (19.x; part of the
 * plain ads stand-in in stubs/): a load fails with "no fill" unless a test made ads fill; a filled
 * ad shown opens and closes at once and grants no reward. Callbacks come on the main thread.
 */
public class RewardedAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest adRequest, RewardedAdLoadCallback callback) {
        boolean fill = MobileAds.fillForTest;
        main.post(() -> {
            loaded = fill;
            if (fill) {
                callback.onRewardedAdLoaded();
            } else {
                callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        loaded = false;
        main.post(() -> {
            callback.onRewardedAdOpened();
            callback.onRewardedAdClosed();
        });
    }
}
