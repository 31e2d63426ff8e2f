/*
 * Fills a list ad row from either an AdMob or a Facebook native ad, keeping only one of the two
 * network containers visible after each bind. The constructor inflates nothing, so the children
 * reached through the layout_list_ad synthetic accessors must already be present when a bind
 * method runs. Each bind method hides the other network's container, assigns and fills its asset
 * views, and only then hands the ad object to that network's SDK.
 */
package tv.renlera.fxconverter.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.facebook.ads.AdOptionsView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import kotlinx.android.synthetic.main.layout_list_ad.view.*

class FxNativeAdLayout : RelativeLayout {
    @JvmOverloads
    constructor(context: Context, attrs : AttributeSet? = null) : super(context, attrs) {

    }

    fun bindAdmobAd(nativeAd : UnifiedNativeAd) {
        fbNativeAdLayout.visibility = View.GONE
        admobNativeAdLayout.visibility = View.VISIBLE
        admobNativeAdLayout.setImageView(admobMediaImageView)
        admobNativeAdLayout.setHeadlineView(admobTitleTextView)
        admobNativeAdLayout.setBodyView(admobSubtitleTextView)

        // Only the first image is used. Its bundled drawable is preferred, and Glide loads the
        // image's URI when that drawable is null; with a null or empty image list the image view
        // is left as it was.
        if (nativeAd.images != null && nativeAd.images.size > 0) {
            val drawable = nativeAd.images[0]!!.drawable
            if (drawable != null)
                admobMediaImageView.setImageDrawable(drawable)
            else {
                // No bundled drawable, load the image from its URI instead
                Glide.with(this).load(nativeAd.images[0]!!.uri).into(admobMediaImageView)
            }
        }

        (admobNativeAdLayout.headlineView as TextView).setText(nativeAd.headline)
        (admobNativeAdLayout.bodyView as TextView).setText(nativeAd.body)

        admobNativeAdLayout.setCallToActionView(admobActionButton)
        // INVISIBLE rather than GONE keeps the button's space, so the row does not reflow when an
        // ad has no call to action.
        if (nativeAd.callToAction == null)
            admobNativeAdLayout.callToActionView.visibility = View.INVISIBLE
        else {
            admobNativeAdLayout.callToActionView.visibility = View.VISIBLE
            (admobNativeAdLayout.callToActionView as Button).setText(nativeAd.callToAction)
        }

        // Runs after every asset view is assigned and filled, so the ad is attached to a view that
        // is already complete.
        admobNativeAdLayout.setNativeAd(nativeAd)

    }

    fun bindFacebookAd(nativeAd : com.facebook.ads.NativeAd) {
        fbNativeAdLayout.visibility = View.VISIBLE
        admobNativeAdLayout.visibility = View.GONE

        // Clears any registration left from a previous bind before the views are filled for this
        // ad.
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

        if (fbSubtitleTextView != null && nativeAd.adBodyText != null) {
            fbSubtitleTextView.setText(nativeAd.adBodyText)
        }

        if (fbActionButton != null) {
            fbActionButton.setText(nativeAd.adCallToAction)
        }

        // Only the action button goes in the clickable list; the container and media view are
        // passed to the call below separately.
        val clickableViews = ArrayList<View>()
        clickableViews.add(fbActionButton)

        nativeAd.registerViewForInteraction(fbNativeAdLayout, fbMediaView, clickableViews)
    }
}
