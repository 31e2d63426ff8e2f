/*
 * Interface for checking main-list ad readiness and fetching main-list or player-center native
 * ads.
 */
package tv.renlera.fxconverter.ad

import tv.renlera.fxconverter.model.FxNativeAd

interface NativeAdProvider {
    fun isMainListAdReady(): Boolean
    fun getMainListAd(): FxNativeAd?
    fun getPlayerCenterAd(): FxNativeAd?
}
