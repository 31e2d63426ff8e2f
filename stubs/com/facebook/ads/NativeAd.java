package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Stands for Facebook Audience Network's com.facebook.ads.NativeAd (5.x; part of the plain ads
 * stand-in in stubs/): registering views does nothing.
 */
public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
    }

    public void registerViewForInteraction(View view, MediaView mediaView, List<View> clickableViews) {
    }

    public void registerViewForInteraction(View view, MediaView mediaView, MediaView adIconView,
                                           List<View> clickableViews) {
    }

    public void registerViewForInteraction(View view, MediaView mediaView, AdIconView adIconView,
                                           List<View> clickableViews) {
    }
}
