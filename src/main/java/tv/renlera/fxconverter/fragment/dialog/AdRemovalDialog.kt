/*
 * Dialog offering a reward ad as a way to remove ads, with its reward button driven by ad events
 * from a RewardAdPresenter. After the view is built, the dialog registers itself as the
 * presenter's listener and starts loading. Each callback then restyles the button as disabled gray
 * or enabled green, or closes the dialog. The view is sized in onResume to the shorter screen
 * side. The presenter is told it is finished when the view is destroyed.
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
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import kotlin.math.min
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.ad.AdEventListener
import tv.renlera.fxconverter.player.RewardAdPresenter
import tv.renlera.fxconverter.util.DisplayUtil

class AdRemovalDialog : DialogFragment(), View.OnClickListener, AdEventListener {
    /**
     * One presenter per dialog instance; it is bound in onViewCreated through onResult(this) and
     * released in onDestroyView through onFinished.
     */
    private val presenter = RewardAdPresenter()

    /**
     * The when serves as the Unit return value; any other view id falls to the empty else branch
     * and does nothing.
     */
    override fun onClick(v: View) = when (v.id) {
        R.id.btnCloseAdRemoval -> {
            dismissAllowingStateLoss()
        }
        R.id.rewardButton -> {
            presenter.hideAd(context)
        }
        R.id.purchaseButton -> {
            dismissAllowingStateLoss()
            presenter.showAd(context)
        }
        else -> { }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // run yields the Unit from setBackgroundDrawable, which is non-null, so the throw fires
        // only when the dialog has no window; requestFeature has to run here, before content is
        // set.
        dialog.window?.run {
            requestFeature(Window.FEATURE_NO_TITLE)
            setBackgroundDrawable(ColorDrawable(Color.WHITE))
        } ?: throw NullPointerException()
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_ad_removal, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.onFinished()
    }

    fun show(activity: FragmentActivity) {
        show(activity.supportFragmentManager, AdRemovalDialog::class.java.simpleName)
    }

    override fun onResume() {
        // If no activity or display is available, the point stays at 0,0, the guard fails and the
        // window keeps its default layout.
        val windowSize = Point(0, 0)
        activity?.windowManager?.defaultDisplay?.getSize(windowSize)
        val minLength = min(windowSize.x, windowSize.y)
        if (minLength > 0) {
            // Width is the shorter screen side minus 32dp, so it fits in both orientations; the
            // height is a fixed dimension resource.
            dialog?.window?.setLayout(
                    minLength - DisplayUtil.dpToPx(32F),
                    resources.getDimensionPixelOffset(R.dimen.center_ad_layout_fixed_height)
            )
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.btnCloseAdRemoval)?.setOnClickListener(this)
        requireView().findViewById<Button>(R.id.rewardButton)?.setOnClickListener(this)
        requireView().findViewById<Button>(R.id.purchaseButton)?.setOnClickListener(this)

        // Puts the button into its disabled loading state first, then registers the listener
        // before loadAd, so callbacks from the load reach this dialog.
        onAdOpened()
        presenter.onResult(this)
        presenter.loadAd(context)
    }

    override fun onAdOpened() {
        // view?. makes every callback a no-op when it arrives after the view has been destroyed.
        view?.findViewById<Button>(R.id.rewardButton)?.apply {
            isEnabled = false
            background = resources.getDrawable(R.drawable.shape_gray_round_button, null)
            setTextColor(Color.BLACK)
            text = resources.getString(R.string.ad_loading_msg)
        }
    }

    override fun onAdLoaded() {
        view?.findViewById<Button>(R.id.rewardButton)?.apply {
            isEnabled = false
            background = resources.getDrawable(R.drawable.shape_gray_round_button, null)
            setTextColor(Color.BLACK)
            text = resources.getString(R.string.ad_load_fail_msg)
        }
    }

    override fun onAdClicked() {
        view?.findViewById<Button>(R.id.rewardButton)?.apply {
            isEnabled = false
            background = resources.getDrawable(R.drawable.shape_gray_round_button, null)
            setTextColor(Color.BLACK)
            text = resources.getString(R.string.ad_load_fail_msg)
        }
    }

    override fun onAdImpression() {
        // Once the ad counts an impression, the dialog closes itself.
        dismissAllowingStateLoss()
    }

    override fun onAdClosed() {
        // Re-enables the button in green and sets a two-line label joined by a newline.
        val rewardButton = view?.findViewById<Button>(R.id.rewardButton)
        if (rewardButton != null) {
            rewardButton.isEnabled = true
            rewardButton.background = rewardButton.resources.getDrawable(R.drawable.shape_green_round_button, null)
            rewardButton.setTextColor(Color.WHITE)
            rewardButton.text = "${rewardButton.resources.getString(R.string.ad_removal_watch_text)}\n${rewardButton.resources.getString(R.string.ad_removal_on_day_pass)}"
        }
    }

    /**
     * The expiry date is not used here; a failed load just closes the dialog.
     */
    override fun onAdLoadFailed(expireDate: String) {
        dismissAllowingStateLoss()
    }

    override fun onAdShowFailed(expireDate: String) {
        val rewardButton = view?.findViewById<Button>(R.id.rewardButton)
        if (rewardButton != null) {
            rewardButton.isEnabled = false
            rewardButton.background = rewardButton.resources.getDrawable(R.drawable.shape_gray_round_button, null)
            rewardButton.setTextColor(Color.BLACK)
            // The expiry date is shown on a second line after the word Until.
            rewardButton.text = "${rewardButton.resources.getString(R.string.ad_removal_on_day_pass)}\nUntil $expireDate"
        }
    }
}
