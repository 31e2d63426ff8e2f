/*
 * Hosts a centered native-ad panel inside the player overlay. The init block inflates it, sizes
 * the inner FxPlayerAdLayout and routes the close, reward, purchase and ad-free buttons to
 * onClick. bind makes that child the result target of RewardAdPresenter and subscribes to four
 * view-model streams: adLoaded shows an AdMob ad, or else a Facebook ad, while the other three
 * streams clear the panel. unbind finishes the presenter, destroys the held ad, then calls
 * super.unbind. The layoutReady flag set during init decides whether arriving ads are ever shown.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.manager.PlaybackController
import tv.renlera.fxconverter.model.FxNativeAd
import tv.renlera.fxconverter.player.RewardAdPresenter
import tv.renlera.fxconverter.util.DisplayUtil
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.view.FxPlayerAdLayout
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

/**
 * Centered ad overlay. It is emptied when playback leaves PAUSE, fullMode turns false, a new ad
 * arrives or closeAdClicks fires.
 */
class CenterOverlayAdLayout @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attributeSet, defStyleAttr), UiContextAware, View.OnClickListener {

    override var uiContext: FxPlayerViewModel? = null

    override val subscriptions = CompositeSubscription()

    /**
     * One presenter per layout. bind wires its results to the ad child, and unbind finishes it.
     */
    private val adManager = RewardAdPresenter()

    /**
     * Held so that destroyAdView can release the current ad. It is replaced on each adLoaded.
     */
    private var nativeAd: FxNativeAd? = null
    /**
     * Stays false if sizing failed. adLoaded then stores the ad but returns before showing it.
     */
    private var layoutReady = false

    private var viewCache: HashMap<Int, View>? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_player_center_ad, this, true)
        visibility = View.GONE

        // Ad width follows the longer screen side minus padding on both ends
        try {
            // The width comes from the longer screen side, so it matches landscape. For example, a
            // 1080x1920 screen with 16px padding gives 1920 - 32 = 1888px. The height is a fixed
            // dimension.
            val maxSize = listOf(DisplayUtil.screenWidth, DisplayUtil.screenHeight).max() ?: 0
            val height = resources.getDimensionPixelOffset(R.dimen.center_ad_layout_fixed_height)
            val width = maxSize - resources.getDimensionPixelOffset(R.dimen.row_padding_big) * 2

            // If the child id is missing, the !! throws here. The catch then leaves layoutReady
            // false.
            findCachedView<FxPlayerAdLayout>(R.id.fxPlayerAdLayout)!!.apply {
                val params = layoutParams
                params.width = width
                params.height = height
                layoutParams = params
            }
            layoutReady = true
        } catch (e: Exception) {
            visibility = View.GONE
            layoutReady = false
        }
        // Listeners are attached even after a sizing failure. The ?. skips any button id absent
        // from the layout.
        findCachedView<View>(R.id.btnCloseAdRemoval)?.setOnClickListener(this)

        findCachedView<View>(R.id.btnCloseAdmob)?.setOnClickListener(this)
        findCachedView<View>(R.id.btnCloseFb)?.setOnClickListener(this)
        findCachedView<View>(R.id.rewardButton)?.setOnClickListener(this)
        findCachedView<View>(R.id.purchaseButton)?.setOnClickListener(this)
        findCachedView<View>(R.id.btnAdFreeFb)?.setOnClickListener(this)
        findCachedView<View>(R.id.btnAdFreeAdmob)?.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnCloseAdRemoval,
            R.id.btnCloseAdmob,
            R.id.btnCloseFb -> {
                // The close buttons only hide views inside the child. The overlay's visibility and
                // nativeAd are left as they are.
                findCachedView<FxPlayerAdLayout>(R.id.fxPlayerAdLayout)!!.hideAdViews()
            }

            R.id.rewardButton -> {
                adManager.hideAd(view.context)
            }
            R.id.purchaseButton -> {
                findCachedView<FxPlayerAdLayout>(R.id.fxPlayerAdLayout)!!.hideAdViews()
                adManager.showAd(view.context)
            }

            R.id.btnAdFreeFb,
            R.id.btnAdFreeAdmob -> {
                // The ad-free buttons pass along whether the presenter currently has an ad loaded.
                val loaded = adManager.isAdLoaded()
                findCachedView<FxPlayerAdLayout>(R.id.fxPlayerAdLayout)?.showAdRemoval(loaded)
            }
        }
    }

    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)

        // The !! throws at bind if the ad child is missing.
        adManager.onResult(findCachedView(R.id.fxPlayerAdLayout)!!)

        // Any emitted state other than PAUSE clears the overlay.
        uiContext.playbackState.subscribe {
            if (it != PlaybackController.PlayerState.PAUSE) {
                destroyAdView()
            }
        }.addTo(subscriptions)
        uiContext.fullMode.subscribe {
            if (!it) {
                destroyAdView()
            }
        }.addTo(subscriptions)

        uiContext.adLoaded.subscribe {
            // The previous ad is destroyed before the new one is stored, so at most one ad is held
            // at a time.
            destroyAdView()
            nativeAd = it
            if (!layoutReady) {
                return@subscribe
            }

            adManager.loadAd(context)

            // AdMob takes precedence over Facebook. If both are null, the view stays GONE but
            // nativeAd is still kept until the next clear.
            it.admobNativeAd?.let {
                visibility = View.VISIBLE
                findCachedView<FxPlayerAdLayout>(R.id.fxPlayerAdLayout)?.bindAdmobAd(it)
                return@subscribe
            }

            it.fbNativeAd?.let {
                visibility = View.VISIBLE
                findCachedView<FxPlayerAdLayout>(R.id.fxPlayerAdLayout)?.bindFacebookAd(it)
                return@subscribe
            }

        }.addTo(subscriptions)
        uiContext.closeAdClicks.subscribe {
            destroyAdView()
        }.addTo(subscriptions)
    }

    override fun unbind() {
        // The presenter is finished and the ad released before the interface default unbind runs.
        adManager.onFinished()
        destroyAdView()
        super.unbind()
    }

    private fun destroyAdView() {
        visibility = View.GONE
        nativeAd?.destroyAd()
        nativeAd = null
    }

    // Looks up child views by id and caches them
    private fun <T : View?> View.findCachedView(id: Int): T? {
        // The cache map is created on first use. Only found views are stored, so a missing id is
        // looked up again on every call.
        val map = viewCache ?: hashMapOf<Int, View>().also {
            viewCache = it
        }
        return map[id] as? T ?: findViewById<T>(id).also {
            if (it != null) {
                map[id] = it
            }
        }
    }
}
