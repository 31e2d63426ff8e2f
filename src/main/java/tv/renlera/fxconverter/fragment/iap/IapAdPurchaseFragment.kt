/*
 * Drives the ad-removal screen from lifecycle callbacks, external calls and ad callbacks. On view
 * creation it puts every widget in a waiting state, attaches any click listeners set beforehand,
 * and starts ad loading through its presenter. Callers later push billing results in through
 * showPriceDetails or showPurchasedState. The AdEventListener overrides only restyle the day-pass
 * button, except onAdImpression, which also starts loading the next ad.
 */
package tv.renlera.fxconverter.fragment.iap

import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.billingclient.api.SkuDetails
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.ad.AdEventListener
import tv.renlera.fxconverter.ad.AdController
import tv.renlera.fxconverter.manager.NativeAdManager
import tv.renlera.fxconverter.player.RewardAdPresenter
import tv.renlera.fxconverter.util.DeviceInfo
import tv.renlera.fxconverter.util.DisplayUtil

/**
 * Shows the ad-free purchase offer and a watch-an-ad day pass. As AdEventListener it receives the
 * presenter's ad callbacks and restyles the day-pass button for each one.
 */
class IapAdPurchaseFragment : Fragment(), AdEventListener {

    /**
     * Each fragment instance owns its own presenter; onViewCreated starts it and onDestroyView
     * calls onFinished on it.
     */
    private val presenter: AdController = RewardAdPresenter()
    /**
     * Listeners are attached only in onViewCreated, so the setters must be called before the view
     * exists; setting one later does not reach the buttons already shown.
     */
    private var adFreeClickListener: View.OnClickListener? = null
    private var restoreClickListener: View.OnClickListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_iap_ad_purchase, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Price details을 받기 전 까지는 버튼에 대한
        // 클릭 처리 이벤트를 처리하지 못하도록 한다.
        adjustAdImageMargin()
        applyInitialState()
        // The fragment is passed to presenter.onResult before loadAd is started.
        presenter.onResult(this)
        presenter.loadAd(context)

        adFreeClickListener?.let { listener ->
            view.findViewById<Button>(R.id.iap_adfree_button)?.setOnClickListener(listener)
        }

        restoreClickListener?.let { listener ->
            view.findViewById<Button>(R.id.restore_adfree_button)?.setOnClickListener(listener)
        }

        // The day-pass button's later look is set only by the ad callbacks below, not by this
        // click handler.
        view.findViewById<Button>(R.id.btnOndayPass)?.setOnClickListener {
            presenter.hideAd(context)
        }
    }


    override fun onDestroyView() {
        // Runs before super.onDestroyView, while the fragment's view still exists.
        presenter.onFinished()
        super.onDestroyView()
    }
    private fun adjustAdImageMargin() {
        // 세로 해상도가 1920 이하인 디바이스에서는
        // 광고 이미지의 상단 마진을 10dp로 설정한다.
        try {
            val size = DeviceInfo.getScreenSize()
            if (size.y <= 1920) {
                val adImage = requireView().findViewById<ImageView>(R.id.iap_adfree_imageview)
                // If the image view is missing, the null cannot be cast to MarginLayoutParams and
                // throws; the catch below then leaves the inflated margins unchanged.
                val adImageViewLayout = adImage?.layoutParams as ViewGroup.MarginLayoutParams
                adImageViewLayout.topMargin = DisplayUtil.dpToPx(10.0f)

                // Reassigning layoutParams makes the view request a new layout with the changed
                // margin.
                requireView().findViewById<ImageView>(R.id.iap_adfree_imageview)
                    ?.layoutParams = adImageViewLayout
            }
        } catch (e: Exception) {
        }
    }

    private fun applyInitialState() {
        // Purchase and restore stay disabled and hidden, and both discount texts are empty, until
        // showPriceDetails runs.
        requireView().findViewById<Button>(R.id.iap_adfree_button)?.isEnabled = false
        requireView().findViewById<Button>(R.id.iap_adfree_button)?.visibility = View.GONE
        requireView().findViewById<Button>(R.id.restore_adfree_button)?.isEnabled = false
        requireView().findViewById<Button>(R.id.restore_adfree_button)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.discount_textview_left)?.text = ""
        requireView().findViewById<TextView>(R.id.discount_textview_right)?.text = ""
        // Premium status is read only here, at view creation; a purchase made while the screen is
        // open is shown through showPurchasedState.
        if (NativeAdManager.isPremium) {
            requireView().findViewById<ProgressBar>(R.id.loading_progress)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.iap_adfree_price_textview)?.text =
                getString(R.string.cast_purchase_thanks_msg)
            requireView().findViewById<Button>(R.id.iap_adfree_button)?.visibility = View.GONE
            requireView().findViewById<Button>(R.id.restore_adfree_button)?.visibility = View.GONE
            // Premium users also lose the day-pass button and the spinner, since there is no price
            // to wait for.
            requireView().findViewById<Button>(R.id.btnOndayPass)?.visibility = View.GONE
        }
    }

    fun setAdFreeClickListener(listener: View.OnClickListener?) {
        adFreeClickListener = listener
    }

    fun setRestoreClickListener(listener: View.OnClickListener?) {
        restoreClickListener = listener
    }

    fun showPriceDetails(details: SkuDetails) {
        // Micros are millionths of the currency unit: 9,990,000 becomes 9.99.
        val originalPrice = details.originalPriceAmountMicros / 1e6
        val salesPrice = details.priceAmountMicros / 1e6
        // A zero original price skips the discount branch and avoids dividing by zero.
        if (originalPrice != 0.0 && salesPrice < originalPrice) {
            // Example: original 9.99, sale 4.99 gives (5.0 / 9.99 * 100) = 50.05, truncated by
            // toInt to 50.
            val discountPercent = ((originalPrice - salesPrice) / originalPrice * 100).toInt()

            // Set the discount left-side text feild
            view?.findViewById<TextView>(R.id.discount_textview_left)?.text =
                details.originalPrice.toString()
            // Apply strikethrough paint flag to the discount text
            view?.findViewById<TextView>(R.id.discount_textview_left)?.apply {
                // OR-ing keeps the view's existing paint flags and adds strike-through.
                paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }

            // Set the bottom margin of the discount text layout
            val discountTextLayout: LinearLayout =
                requireView().findViewById(R.id.discount_text_layout)
            val discountTextLayoutParams =
                discountTextLayout.layoutParams as LinearLayout.LayoutParams
            // LayoutParams margins are in pixels, so this is 12 px, not converted from dp.
            discountTextLayoutParams.bottomMargin = 12
            view?.findViewById<LinearLayout>(R.id.discount_text_layout)
                ?.layoutParams = discountTextLayoutParams

            // Set the discount right-side text feild
            view?.findViewById<TextView>(R.id.discount_textview_right)?.text =
                "(" + discountPercent + "% OFF)"
            // Set the price feild
            view?.findViewById<TextView>(R.id.iap_adfree_price_textview)?.text =
                getString(R.string.iap_adfree_main_price) + " " + details.price
        } else {
            // Set the price
            view?.findViewById<TextView>(R.id.iap_adfree_price_textview)?.text =
                getString(R.string.iap_adfree_main_price) + " " + details.price
        }
        // Both branches end here, so the buttons become usable once any price has been shown.
        view?.findViewById<Button>(R.id.iap_adfree_button)?.isEnabled = true
        view?.findViewById<Button>(R.id.iap_adfree_button)?.visibility = View.VISIBLE
        view?.findViewById<Button>(R.id.restore_adfree_button)?.isEnabled = true
        view?.findViewById<Button>(R.id.restore_adfree_button)?.visibility = View.VISIBLE

        // Hide loading progress
        view?.findViewById<ProgressBar>(R.id.loading_progress)?.visibility = View.GONE
    }

    /**
     * Every lookup uses view?., so a call when no view exists changes nothing.
     */
    fun showPurchasedState() {
        view?.findViewById<TextView>(R.id.iap_adfree_price_textview)?.text =
            getString(R.string.cast_purchase_thanks_msg)
        view?.findViewById<Button>(R.id.iap_adfree_button)?.visibility = View.GONE
        view?.findViewById<Button>(R.id.btnOndayPass)?.visibility = View.GONE
        view?.findViewById<Button>(R.id.restore_adfree_button)?.visibility = View.GONE
    }


    /**
     * Identical to onAdLoadFailed: gray, disabled, with the expiry date on a second line.
     */
    override fun onAdShowFailed(expireDate: String) {
        view?.findViewById<Button>(R.id.btnOndayPass)?.apply {
            isEnabled = false
            background = resources.getDrawable(R.drawable.shape_gray_round_button, null)
            setTextColor(Color.BLACK)
            text = resources.getString(R.string.ad_removal_on_day_pass) + "\n" + "Until $expireDate"
        }
    }

    override fun onAdLoadFailed(expireDate: String) {
        view?.findViewById<Button>(R.id.btnOndayPass)?.apply {
            isEnabled = false
            background = resources.getDrawable(R.drawable.shape_gray_round_button, null)
            setTextColor(Color.BLACK)
            text = resources.getString(R.string.ad_removal_on_day_pass) + "\n" + "Until $expireDate"
        }
    }

    /**
     * While an ad is open the button stays disabled and shows the loading message.
     */
    override fun onAdOpened() {
        view?.findViewById<Button>(R.id.btnOndayPass)?.apply {
            isEnabled = false
            background = resources.getDrawable(R.drawable.shape_gray_round_button, null)
            setTextColor(Color.BLACK)
            text = resources.getString(R.string.ad_loading_msg)
        }
    }

    override fun onAdClicked() {
        view?.findViewById<Button>(R.id.btnOndayPass)?.apply {
            isEnabled = false
            // Same gray style as the other disabled states, but loaded without a theme argument.
            background = resources.getDrawable(R.drawable.shape_gray_round_button)
            setTextColor(Color.BLACK)
            text = resources.getString(R.string.ad_load_fail_msg)
        }
    }

    /**
     * The only callback that re-enables the day-pass button, in green with white text.
     */
    override fun onAdClosed() {
        view?.findViewById<Button>(R.id.btnOndayPass)?.apply {
            isEnabled = true
            background = resources.getDrawable(R.drawable.shape_green_round_button, null)
            setTextColor(Color.WHITE)
            text = resources.getString(R.string.ad_removal_watch_text) + "\n" + resources.getString(
                R.string.ad_removal_on_day_pass)
        }
    }

    /**
     * Keeps the green look but disabled, then requests the next ad so one is ready after this one
     * closes.
     */
    override fun onAdImpression() {
        view?.findViewById<Button>(R.id.btnOndayPass)?.apply {
            isEnabled = false
            background = resources.getDrawable(R.drawable.shape_green_round_button, null)
            setTextColor(Color.WHITE)
            text = resources.getString(R.string.ad_removal_watch_text) + "\n" + resources.getString(
                R.string.ad_removal_on_day_pass)
        }
        presenter?.loadAd(context)
    }

    /**
     * After a load the button stays disabled and gray, with the same text as onAdClicked.
     */
    override fun onAdLoaded() {
        view?.findViewById<Button>(R.id.btnOndayPass)?.apply {
            isEnabled = false
            background = resources.getDrawable(R.drawable.shape_gray_round_button, null)
            setTextColor(Color.BLACK)
            text = resources.getString(R.string.ad_load_fail_msg)
        }
    }
}
