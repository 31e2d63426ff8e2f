package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stands for Facebook Audience Network's com.facebook.ads.NativeAdLayout (5.x; part of the plain ads stand-in
 * in stubs/): the frame that holds a native ad's views.
 */
public class NativeAdLayout extends FrameLayout {
    public NativeAdLayout(Context context) {
        super(context);
    }

    public NativeAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
