/*
 * Supplies native ads for one placement from two networks, Google AdMob and Facebook Audience
 * Network. load takes unit IDs, enable flags and priorities from the matching slot of an
 * AdSetModel, builds each network's loader once and starts fetching. AdMob ads land in cachedAds,
 * while Facebook ads stay queued in its NativeAdsManager. nextAd pops one ad, alternating
 * providers after the first pick and falling back to the other provider when one has nothing.
 * onAdLoaded is called when an ad arrives while awaitingAd is set, and destroy releases cached ads
 * so that late AdMob arrivals are destroyed instead of kept.
 */
package tv.renlera.fxconverter.manager

import android.content.Context
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdsManager
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.model.AdInfo
import tv.renlera.fxconverter.model.AdSetModel
import tv.renlera.fxconverter.model.FxNativeAd
import java.util.concurrent.atomic.AtomicBoolean

class NativeAdManager(private val adSlotType: NativeAdPlacement) {
    companion object {
        @JvmStatic
        val isPremium: Boolean get() = BillingManager.isAdFreeActive()
        @JvmStatic
        val isAdsBlocked: Boolean get() = true
    }
    
    private var admobLoader: AdLoader? = null
    private var fbAdsManager: NativeAdsManager? = null
    /**
     * Kept so that destroy can drop the reference after detaching it from fbAdsManager.
     */
    private var fbListener: NativeAdsManager.Listener? = null
    
    /**
     * Fallback IDs that load restores before applying a model, so a key dropped from the model
     * reverts to the built-in value.
     */
    private val defaultAdmobUnitId = getAdmobUnitId(adSlotType)
    private val defaultFbPlacementId = getFbPlacementId(adSlotType)
    
    private var admobUnitId = defaultAdmobUnitId
    private var fbPlacementId = defaultFbPlacementId
    /**
     * Holds only AdMob ads; Facebook ads are pulled straight from fbAdsManager.
     */
    private val cachedAds = mutableListOf<FxNativeAd>()
    /**
     * Provider of the last ad handed out. It stays NONE until nextAd first succeeds, and until
     * then admobOrder and fabOrder decide.
     */
    private var lastSource = AdProvider.NONE
    
    /**
     * The higher order wins only the first pick. With the defaults 1 and 0, AdMob is tried first;
     * equal values favour Facebook.
     */
    private var admobOrder = 1
    private var fabOrder = 0
    
    private var admobEnabled = true
    private var fabEnabled = true
    
    /**
     * Set by destroy; both load callbacks check it, so ads arriving after teardown are neither
     * cached nor reported.
     */
    private var destroyed = false
    
    /**
     * Starts true, so the first ad loaded by either network triggers onAdLoaded.
     */
    private val awaitingAd = AtomicBoolean(true)
    
    /**
     * Returns the oldest valid cached AdMob ad, or null, and requests another ad whenever the
     * cache ends up empty.
     */
    private fun popAdmobAd(): FxNativeAd? {
        if(!admobEnabled) return null
        
        var ad: FxNativeAd? = null
        if(cachedAds.size > 0) {
            // Walks backwards, so removing an invalid entry does not shift the indices still to be
            // checked.
            for (i in (cachedAds.size - 1).downTo(0)) {
                if (!cachedAds[i].isValidAdmob()) {
                    cachedAds.removeAt(i)
                }
            }
            
            if (cachedAds.size > 0) {
                ad = cachedAds.removeAt(0)
            }
        }
        
        // Refills only once the cache is empty; loadAdmobAds asks for a single ad and skips the
        // request while one is already running.
        if(cachedAds.size < 1) {
            loadAdmobAds()
        }
        return ad
    }
    
    /**
     * Takes the next Facebook ad from the manager's loaded batch. An invalidated ad yields null,
     * and no further ad is tried.
     */
    private fun popFabAd(): FxNativeAd? {
        if(!fabEnabled) return null
        
        var ad: FxNativeAd? = null
        var nativeAd: NativeAd? = null
        try {
            if (fbAdsManager?.isLoaded == true) {
                nativeAd = fbAdsManager?.nextNativeAd()
                if(nativeAd != null) {
                    when {
                        nativeAd.isAdInvalidated -> {

                        }
                        else -> {
                            ad = FxNativeAd(nativeAd)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // If wrapping fails, the raw Facebook ad is destroyed and null is returned.
            nativeAd?.destroy()
        }
        return ad
    }
    
    private fun prepare(context: Context) {
    }
    
    private fun loadAdmobAds() {
        if(!admobEnabled) return
        // Needs a built loader; if building failed in load, no request is made.
        if(admobLoader != null && admobLoader?.isLoading == false) {
            val builder = AdRequest.Builder()
            // 1 is the number of ads requested.
            admobLoader?.loadAds(builder.build(), 1)
        }
    }
    
    private fun loadFabAds() {
        if(!fabEnabled) return
        if(fbAdsManager != null && fbAdsManager != null) {
            // Fetches a new batch with all media cached; the listener set in load reports when it
            // arrives.
            fbAdsManager?.loadAds(NativeAdBase.MediaCacheFlag.ALL)
        }
    }
    
    /**
     * True while either provider is enabled; it does not mean an ad is ready.
     */
    fun isAvailable() = admobEnabled || fabEnabled
    
    /**
     * Returns an ad ready to show, or null. For example, if the last ad came from AdMob, Facebook
     * is tried first and AdMob only when Facebook has none. A null result sets awaitingAd again,
     * so the next arrival calls onAdLoaded.
     */
    fun nextAd(): FxNativeAd? {
        var ad: FxNativeAd? = null
        
        if(isAdsBlocked) return ad
        if(isPremium) return ad
        if(admobEnabled.not() && fabEnabled.not()) return ad
        
        try {
            ad = when(lastSource) {
                AdProvider.ADMOB -> popFabAd() ?: popAdmobAd()
                AdProvider.FAB -> popAdmobAd() ?: popFabAd()
                else -> {
                    if(admobOrder > fabOrder) {
                        popAdmobAd() ?: popFabAd()
                    } else {
                        popFabAd() ?: popAdmobAd()
                    }
                }
            }
            
            if (ad != null) {
                // Any type other than ADMOB counts as Facebook for the alternation.
                lastSource = when(ad.adType) {
                    FxNativeAd.AdType.ADMOB -> AdProvider.ADMOB
                    else -> AdProvider.FAB
                }
            } else {
                // 아직 광고 없음
                awaitingAd.set(true)
            }
        } catch (e: Exception) {
            ad?.destroyAd()
        }
        return ad
    }
    
    /**
     * The loaders are created only on the first call for each provider, so later calls update
     * settings but neither rebuild the loaders nor start new requests. Only the IDs are reset to
     * defaults here; enable flags and orders keep their earlier values when the model lacks this
     * slot.
     */
    fun load(context: Context, model: AdSetModel?, onAdLoaded: (() -> Unit)?) {
        if(isAdsBlocked) {
            admobEnabled = false
            fabEnabled = false
            return
        }
        
        // set default values
        admobUnitId = defaultAdmobUnitId
        fbPlacementId = defaultFbPlacementId
        
        // Each placement reads its own slot of the model; a missing slot or provider entry leaves
        // the current settings in place.
        model?.let { model ->
            val admobModel: AdInfo? = when(adSlotType) {
                NativeAdPlacement.FXNATIVE_EXIT -> model.exit?.admob
                NativeAdPlacement.FXNATIVE_MAINLIST -> model.list?.admob
                NativeAdPlacement.FXNATIVE_PLAYER_CENTER -> model.player?.admob
                NativeAdPlacement.FXNATIVE_OPTION -> model.option?.admob
                NativeAdPlacement.FXNATIVE_OUTPUT -> model.output?.admob
            }
            
            val fabModel: AdInfo? = when(adSlotType) {
                NativeAdPlacement.FXNATIVE_EXIT -> model.exit?.fab
                NativeAdPlacement.FXNATIVE_MAINLIST -> model.list?.fab
                NativeAdPlacement.FXNATIVE_PLAYER_CENTER -> model.player?.fab
                NativeAdPlacement.FXNATIVE_OPTION -> model.option?.fab
                NativeAdPlacement.FXNATIVE_OUTPUT -> model.output?.fab
            }
            
            admobModel?.let {
                admobEnabled = it.enable
                admobOrder = it.order
                // A null key falls back to the built-in ID.
                admobUnitId = it.key ?: defaultAdmobUnitId
            }
            fabModel?.let {
                fabEnabled = it.enable
                fabOrder = it.order
                fbPlacementId =  it.key ?: defaultFbPlacementId
            }
        }
        
        prepare(context)
        // With neither ID set, both providers are turned off, so nextAd returns null at once.
        if(admobUnitId.isEmpty() && fbPlacementId.isEmpty()) {
            admobEnabled = false
            fabEnabled = false
            return
        }
        
        if (admobEnabled && admobLoader == null){
            try {
                // The callback runs for each loaded ad. It caches the ad and, if a caller is
                // waiting, notifies it.
                admobLoader = AdLoader.Builder(context, admobUnitId)
                    .forUnifiedNativeAd(
                        AdLoadedCallback { ad ->
                            if(destroyed) {
                                ad.destroy()
                            } else {
                                cachedAds.add(FxNativeAd(ad))
                                // Clearing the flag before the call stops later arrivals from
                                // notifying again until nextAd comes up empty.
                                if (onAdLoaded != null && awaitingAd.get()) {
                                    awaitingAd.set(false)
                                    onAdLoaded()
                                }
                            }
                        }
                    )
                    .withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .setVideoOptions(VideoOptions.Builder().build())
                            .build()
                    )
                    .build() //TODO activity destroy에 의한 leak?
            } catch (e: Exception) {
                // A failed build leaves the loader null, so loadAdmobAds does nothing.
                admobLoader = null
            }
            
            loadAdmobAds()
        }
        
        if (fabEnabled && fbAdsManager == null) {
            try {
                // FB load
                fbAdsManager = NativeAdsManager(context, fbPlacementId, 5)
                fbListener = object : NativeAdsManager.Listener {
                    // Errors are dropped; awaitingAd stays set, so an AdMob arrival can still
                    // notify.
                    override fun onAdError(adError: AdError) {
                        // ignore
                    }
                    
                    override fun onAdsLoaded() {
                        if (destroyed) return
                        if (onAdLoaded != null && awaitingAd.get()) {
                            awaitingAd.set(false)
                            onAdLoaded()
                        }
                    }
                }
                // The listener is attached before loading starts, so the first batch is reported.
                fbAdsManager?.setListener(fbListener)
                loadFabAds()
            } catch (e: Exception) {
                // On failure the manager reference is dropped, so popFabAd returns null.
                fbAdsManager = null
            }
        }
    }
    
    /**
     * Listeners are detached first so that no Facebook callback runs during cleanup. The cache is
     * cleared in finally even if an ad's destroyAd throws.
     */
    fun destroy() {
        destroyed = true
        fbListener = null
        fbAdsManager?.setListener(null)
        
        try {
            cachedAds.forEach {
                it.destroyAd()
            }
        } catch (e: Exception) {
            Logger.logException(e)
        } finally {
            cachedAds.clear()
        }
        fbAdsManager = null
        admobLoader = null
    }
    
    /**
     * Built-in Facebook placement ID for each slot, used whenever the model gives no key.
     */
    private fun getFbPlacementId(placement: NativeAdPlacement): String {
        return when(placement) {
            NativeAdPlacement.FXNATIVE_EXIT -> "YOUR_FB_PLACEMENT_ID_EXIT"
            NativeAdPlacement.FXNATIVE_MAINLIST -> "YOUR_FB_PLACEMENT_ID_MAINLIST"
            NativeAdPlacement.FXNATIVE_PLAYER_CENTER -> "YOUR_FB_PLACEMENT_ID_PLAYER_CENTER"
            NativeAdPlacement.FXNATIVE_OUTPUT -> "YOUR_FB_PLACEMENT_ID_OUTPUT"
            NativeAdPlacement.FXNATIVE_OPTION -> ""
        }
    }
    
    /**
     * Built-in AdMob unit ID for each slot, used whenever the model gives no key.
     */
    private fun getAdmobUnitId(placement: NativeAdPlacement): String {
        return when(placement) {
            NativeAdPlacement.FXNATIVE_EXIT -> "YOUR_ADMOB_UNIT_ID_EXIT"
            NativeAdPlacement.FXNATIVE_MAINLIST -> "YOUR_ADMOB_UNIT_ID_MAINLIST"
            NativeAdPlacement.FXNATIVE_PLAYER_CENTER -> "YOUR_ADMOB_UNIT_ID_PLAYER_CENTER"
            NativeAdPlacement.FXNATIVE_OUTPUT -> "YOUR_ADMOB_UNIT_ID_OUTPUT"
            NativeAdPlacement.FXNATIVE_OPTION -> "YOUR_ADMOB_UNIT_ID_OPTION"
        }
    }
}
