/*
 * Hosts a centre ad panel inflated from layout_center_ad, where at most one of three children is
 * visible: the AdMob container, the Facebook container or the ad-removal panel. The bind methods
 * and showAdRemoval choose which child shows and fill it. The AdEventListener callbacks restyle
 * rewardButton, and onAdLoadFailed and onAdImpression also hide every child and then invoke
 * onCloseListener. showAdRemoval reuses three of those callbacks to set the button's starting
 * state, so changing a callback's styling also changes how the removal panel first looks.
 */
package tv.renlera.fxconverter.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.facebook.ads.AdOptionsView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import kotlinx.android.synthetic.main.layout_center_ad.view.*
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.ad.AdEventListener
import tv.renlera.fxconverter.manager.BillingManager
import tv.renlera.fxconverter.manager.NativeAdManager

/**
 * Centre ad panel that shows one of three children: an AdMob native ad, a Facebook native ad, or
 * the ad-removal panel. As AdEventListener it restyles rewardButton for each ad event: gray and
 * disabled, or green and enabled.
 */
class FxPlayerAdLayout @JvmOverloads constructor(context : Context, attrs : AttributeSet? = null) : FrameLayout(context, attrs), AdEventListener {

    /**
     * Called after onAdLoadFailed or onAdImpression has hidden all panels; while it is null those
     * events only restyle and hide.
     */
    var onCloseListener : (()->Unit)? = null
    /**
     * Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
     * which the synthetic accessors rely on. All three panels start hidden, so nothing shows until
     * a bind method or showAdRemoval runs.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_center_ad, this, true)
        fbNativeAdLayout?.visibility = View.GONE
        admobNativeAdLayout?.visibility = View.GONE
        adRemovalLayout?.visibility = View.GONE
    }

    fun bindAdmobAd(nativeAd : UnifiedNativeAd) {
        fbNativeAdLayout.visibility = View.GONE
        admobNativeAdLayout.visibility = View.VISIBLE
        adRemovalLayout?.visibility = View.GONE

        // A media view is registered here, where the list row registers an image view instead.
        admobNativeAdLayout.setMediaView(admobMediaView)
        admobNativeAdLayout.setHeadlineView(admobTitleTextView)
        admobNativeAdLayout.setBodyView(admobSubtitleTextView)

        // The icon slot is filled from one of three sources. When an icon exists it is registered
        // and its drawable shown. With no icon but, say, two images, Glide loads the first image's
        // URI into admobIcon without registering it as the icon view. With neither, the icon is
        // hidden.
        val icon = nativeAd.icon
        if (icon != null) {
            admobNativeAdLayout.setIconView(admobIcon)
            (admobNativeAdLayout.iconView as ImageView).setImageDrawable(icon.drawable)
        } else if (nativeAd.images != null && nativeAd.images.size > 0) {
            // No icon, fall back to the first image
            Glide.with(context!!).load(nativeAd.images[0]!!.uri).into(admobIcon)
        } else {
            admobIcon?.visibility = View.GONE
        }

        (admobNativeAdLayout.headlineView as TextView).text = nativeAd.headline
        (admobNativeAdLayout.bodyView as TextView).text = nativeAd.body

        admobNativeAdLayout.setCallToActionView(admobActionButton)
        // INVISIBLE keeps the button's space when there is no call to action, so the panel does
        // not reflow.
        if (nativeAd.callToAction == null)
            admobNativeAdLayout.callToActionView.visibility = View.INVISIBLE
        else {
            admobNativeAdLayout.callToActionView.visibility = View.VISIBLE
            (admobNativeAdLayout.callToActionView as Button).text = nativeAd.callToAction
        }

        // Comes after all asset views are assigned and filled, so the ad is attached to a complete
        // view.
        admobNativeAdLayout.setNativeAd(nativeAd)

    }

    /**
     * Gray, disabled loading state; showAdRemoval also uses it when no reward ad is available.
     */
    override fun onAdOpened() {
        rewardButton?.let {
            it.isEnabled = false
            it.background = it.resources.getDrawable(R.drawable.shape_gray_round_button, null)
            it.setTextColor(Color.BLACK)
            it.text = it.resources.getString(R.string.ad_loading_msg)
        }
    }

    /**
     * expireDate is shown after "Until" under the day-pass text. After restyling, every panel is
     * hidden and the close callback runs.
     */
    override fun onAdLoadFailed(expireDate : String) {
        rewardButton?.let {
            it.isEnabled = false
            it.background = it.resources.getDrawable(R.drawable.shape_gray_round_button, null)
            it.setTextColor(Color.BLACK)
            it.text = "${it.resources.getString(R.string.ad_removal_on_day_pass)}\nUntil $expireDate"
        }
        hideAdViews()
        onCloseListener?.invoke()
    }

    override fun onAdLoaded() {
        rewardButton?.let {
            it.isEnabled = false
            it.background = it.resources.getDrawable(R.drawable.shape_gray_round_button, null)
            it.setTextColor(Color.BLACK)
            it.text = it.resources.getString(R.string.ad_load_fail_msg)
        }
    }

    override fun onAdClicked() {
        rewardButton?.let {
            it.isEnabled = false
            it.background = it.resources.getDrawable(R.drawable.shape_gray_round_button, null)
            it.setTextColor(Color.BLACK)
            it.text = it.resources.getString(R.string.ad_load_fail_msg)
        }
    }

    /**
     * Green, enabled state offering the reward ad; showAdRemoval also uses it when a reward ad is
     * available.
     */
    override fun onAdClosed() {
        rewardButton?.let {
            it.isEnabled = true
            it.background = it.resources.getDrawable(R.drawable.shape_green_round_button, null)
            it.setTextColor(Color.WHITE)
            it.text = "${it.resources.getString(R.string.ad_removal_watch_text)}\n${it.resources.getString(R.string.ad_removal_on_day_pass)}"
        }
    }

    /**
     * Same green, enabled state as onAdClosed, but the panels are also hidden and the close
     * callback runs.
     */
    override fun onAdImpression() {
        rewardButton?.let {
            it.isEnabled = true
            it.background = it.resources.getDrawable(R.drawable.shape_green_round_button, null)
            it.setTextColor(Color.WHITE)
            it.text = "${it.resources.getString(R.string.ad_removal_watch_text)}\n${it.resources.getString(R.string.ad_removal_on_day_pass)}"
        }
        hideAdViews()
        onCloseListener?.invoke()
    }

    /**
     * Same gray, expiry-dated state as onAdLoadFailed, but the panels stay visible and the close
     * callback is not run; showAdRemoval uses it for premium users.
     */
    override fun onAdShowFailed(expireDate : String) {
        rewardButton?.let {
            it.isEnabled = false
            it.background = it.resources.getDrawable(R.drawable.shape_gray_round_button, null)
            it.setTextColor(Color.BLACK)
            it.text = "${it.resources.getString(R.string.ad_removal_on_day_pass)}\nUntil $expireDate"
        }
    }

    /**
     * Uses safe calls, unlike the bind methods, which dereference both network containers
     * directly.
     */
    fun hideAdViews() {
        fbNativeAdLayout?.visibility = View.GONE
        admobNativeAdLayout?.visibility = View.GONE
        adRemovalLayout?.visibility = View.GONE

    }

    fun bindFacebookAd(nativeAd : com.facebook.ads.NativeAd) {
        fbNativeAdLayout.visibility = View.VISIBLE
        admobNativeAdLayout.visibility = View.GONE
        adRemovalLayout?.visibility = View.GONE

        // Clears any registration from a previous bind before this ad's views are filled.
        nativeAd!!.unregisterView()

        if (fbChoicesLayout != null) {
            val adChoicesView = AdOptionsView(fbNativeAdLayout.context, nativeAd, fbNativeAdLayout)
            // Removing the old children first leaves a single options view after repeated binds.
            fbChoicesLayout.removeAllViews()
            fbChoicesLayout.addView(adChoicesView, 0)
        }

        if (fbTitleTextView != null) {
            // The advertiser name takes precedence, and the headline is used only when the name is
            // null.
            if (nativeAd.advertiserName != null) {
                fbTitleTextView.setText(nativeAd.advertiserName)
            } else {
                fbTitleTextView.setText(nativeAd.adHeadline)
            }
        }

        if (fbSubtitleTextView != null){
            fbSubtitleTextView.setText(nativeAd.adBodyText)
        }

        if (fbActionButton != null) {
            fbActionButton.setText(nativeAd.adCallToAction)
        }

        val clickableViews = ArrayList<View>()
        clickableViews.add(fbActionButton)

        // Unlike the list row, this call also passes fbIconView, while the action button is the
        // only entry in the clickable list.
        nativeAd.registerViewForInteraction(fbNativeAdLayout, fbMediaView, fbIconView, clickableViews)
    }

    /**
     * Shows only the ad-removal panel. When NativeAdManager.isPremium, the button is disabled and shows
     * BillingManager's expire date. Otherwise it is enabled when a reward ad is available, and set
     * to the loading state when one is not.
     */
    fun showAdRemoval(isRewardAdAvaliable : Boolean) {
        fbNativeAdLayout.visibility = View.GONE
        admobNativeAdLayout.visibility = View.GONE
        adRemovalLayout?.visibility = View.VISIBLE

        // Premium is checked first, so isRewardAdAvaliable is ignored for premium users. For
        // example, isPremium false with true passed leads to onAdClosed and a green, enabled
        // button.
        if (NativeAdManager.isPremium)
            onAdShowFailed(BillingManager.getExpireDateText())
        else {
            if (isRewardAdAvaliable)
                onAdClosed()
            else {
                onAdOpened()
            }
        }
    }

}
