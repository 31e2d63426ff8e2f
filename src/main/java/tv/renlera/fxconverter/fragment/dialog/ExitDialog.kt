/*
 * Shows a confirmation dialog before the host activity closes, optionally with a native ad from
 * one of two ad networks. Callers pass the ad to show(activity, ad), which stores it before the
 * fragment manager calls onCreateView, so the ad picks the layout. onViewCreated runs both bind
 * methods, and each returns early when its kind of ad is absent. It then wires the cancel and exit
 * buttons to onClick. The ad is released either in show when no usable activity exists, or in
 * onDestroyView.
 */
package tv.renlera.fxconverter.fragment.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.facebook.ads.AdIconView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.NativeAdLayout
import com.google.android.gms.ads.formats.UnifiedNativeAdView

import kotlin.math.min

import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.model.FxNativeAd
import tv.renlera.fxconverter.util.DisplayUtil

class ExitDialog : DialogFragment(), View.OnClickListener {
    /**
     * Set only by show before the dialog is added and not written to the saved state, so a
     * recreated dialog has no ad and uses the plain layout.
     */
    private var nativeAd: FxNativeAd? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Dropping the title and clearing the window background leaves only the inflated layout
        // visible.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return dialog
    }

    override fun onDestroyView() {
        // Clearing the field after destroying the ad means a later onCreateView falls back to the
        // plain layout instead of binding a destroyed ad.
        nativeAd?.destroyAd()
        nativeAd = null

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindFbAd()
        bindAdmobAd()

        view.findViewById<TextView>(R.id.btnCancel)?.setOnClickListener(this)
        view.findViewById<View>(R.id.btnExit)?.setOnClickListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (nativeAd != null) {
            val view: View?
            view = if (nativeAd!!.adType == FxNativeAd.AdType.ADMOB) {
                inflater.inflate(R.layout.dialog_exit_admob, container, false)
            } else {
                inflater.inflate(R.layout.dialog_exit_fb, container, false)
            }

            if (view != null)
                return view
        }

        return inflater.inflate(R.layout.dialog_exit, container, false)
    }

    override fun onResume() {
        // Stays 0×0 when no activity is attached; the min > 0 check then keeps the default dialog
        // size.
        val size = Point(0, 0)
        this.activity?.windowManager?.defaultDisplay?.getSize(size)

        // Using the shorter side keeps the width the same in both orientations: a 1080×1920
        // display gives 1080 minus dpToPx(32f) either way.
        val min = min(size.x, size.y)

        if (min > 0) {
            dialog?.window?.setLayout(
                    min - DisplayUtil.dpToPx(32f), ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        super.onResume()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCancel -> dismissAllowingStateLoss()
            R.id.btnExit -> {
                // Dismissing with state loss avoids an exception if the activity state was already
                // saved.
                dismissAllowingStateLoss()
                activity?.finish()
            }
        }
    }

    private fun bindFbAd() {
        val fbNativeAd = nativeAd?.fbNativeAd ?: return

        // Detaches any earlier registration before the ad is bound to this view.
        fbNativeAd.unregisterView()

        // Create native UI using the ad metadata.
        val adChoicesView = AdOptionsView(context, fbNativeAd, fromBottomView)
        // Clearing first stops repeated binding from stacking several choices views.
        choicesBottomView!!.removeAllViews()
        choicesBottomView!!.addView(adChoicesView, 0)

        view?.findViewById<TextView>(R.id.tvTitleFb)?.apply {
            // Falls back to the headline when the advertiser name is null.
            text = fbNativeAd.advertiserName ?: fbNativeAd.adHeadline
        }
        view!!.findViewById<TextView>(R.id.tvSubtitleFb).text = fbNativeAd.adBodyText
        view?.findViewById<Button>(R.id.btnActionFb)?.text = fbNativeAd.adCallToAction

        val clickableViews = ArrayList<View>()
        // Only the action button is registered as clickable, not the whole ad layout.
        clickableViews.add(view?.findViewById<Button>(R.id.btnActionFb)!!)
        fbNativeAd.registerViewForInteraction(fromBottomView, mediaViewFromBottomView,
                nativeAdIconViewFromBottom, clickableViews)
    }


    private fun bindAdmobAd() {
        context ?: return

        val admobNativeAd = nativeAd?.admobNativeAd ?: return
        // Assigning asset views tells the ad view which child shows which asset, and setNativeAd
        // at the end attaches the ad to them.
        val uNativeAdView = view!!.findViewById<UnifiedNativeAdView>(R.id.groupAdmob)

        uNativeAdView.headlineView = view?.findViewById(R.id.tvTitleAdmob)
        uNativeAdView.mediaView = view?.findViewById(R.id.mediaViewAdmob)
        uNativeAdView.callToActionView = view?.findViewById(R.id.btnActionAdmob)
        uNativeAdView.bodyView = view?.findViewById(R.id.tvSubtitleAdmob)

        (uNativeAdView.headlineView as TextView).text = admobNativeAd.headline
        (uNativeAdView.bodyView as TextView).text = admobNativeAd.body

        // An ad icon is registered as the icon view. Otherwise the first image is loaded into the
        // same ImageView without registering it. With neither, the view is hidden.
        val icon = admobNativeAd.icon
        if (icon != null) {
            uNativeAdView.iconView = view?.findViewById(R.id.ivIconAdmob)
            (uNativeAdView.iconView as ImageView).setImageDrawable(icon.drawable)
        } else if (admobNativeAd.images != null && admobNativeAd.images.isNotEmpty()) {
            Glide.with(context!!).load(admobNativeAd.images[0].uri)
                    .into(view?.findViewById<ImageView>(R.id.ivIconAdmob)!!)
        } else {
            view?.findViewById<ImageView>(R.id.ivIconAdmob)?.visibility = View.GONE
        }

        val callToAction = admobNativeAd.callToAction
        if (callToAction != null) {
            uNativeAdView.callToActionView.visibility = View.VISIBLE
            (uNativeAdView.callToActionView as Button).text = callToAction
        } else {
            uNativeAdView.callToActionView.visibility = View.GONE
        }

        view?.findViewById<UnifiedNativeAdView>(R.id.groupAdmob)?.setNativeAd(admobNativeAd)
    }

    /**
     * These getters look up views on each access, so they return null before the view exists or
     * after it is destroyed.
     */
    private val choicesBottomView: LinearLayout?
        get() = view?.findViewById(R.id.groupChoices)

    private val fromBottomView: NativeAdLayout?
        get() = view?.findViewById(R.id.groupFb)

    private val mediaViewFromBottomView: com.facebook.ads.MediaView?
        get() = view?.findViewById(R.id.mediaViewFb)

    private val nativeAdIconViewFromBottom: AdIconView?
        get() = view?.findViewById(R.id.ivIconFb)

    fun show(activity: FragmentActivity?, nativeAd: FxNativeAd?) {
        if (activity == null || activity.isFinishing) {
            // The dialog will never own this ad, so it is destroyed here.
            nativeAd?.destroyAd()
            return
        }

        this.nativeAd = nativeAd
        show(activity.supportFragmentManager, ExitDialog::class.java.simpleName)
    }
}
