package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stands for Facebook Audience Network's com.facebook.ads.AudienceNetworkAds (5.x; part of the plain
 * ads stand-in in stubs/). Initialising succeeds; every load fails with "no fill" unless a test sets
 * fillForTest.
 */
public class AudienceNetworkAds {
    /** Test hook: whether the loads that follow fill. */
    public static volatile boolean fillForTest;

    private static boolean initialized;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            initialized = true;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onInitialized(new InitResult()));
            }
        }
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitResult {
        public String getMessage() {
            return "Initialized (stand-in)";
        }
    }
}
