/*
 * Adapts a Kotlin lambda to the AdMob unified native ad listener, passing each loaded ad straight
 * to it.
 */
package tv.renlera.fxconverter.manager

import com.google.android.gms.ads.formats.UnifiedNativeAd

internal class AdLoadedCallback(private val callback: (UnifiedNativeAd) -> Unit) :
        UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
        callback(unifiedNativeAd)
    }
}
