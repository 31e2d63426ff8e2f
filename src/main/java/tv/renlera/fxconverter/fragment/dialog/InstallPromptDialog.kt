/*
 * Dialog that sends the user to an external player app when it is installed, or to its store page
 * when it is not. The caller passes a path through show, which keeps it in a field for the
 * positive button. In onViewCreated the install check picks the description and button text. The
 * same check runs again on click to choose between opening the player with the path and opening
 * the market page. onResume sizes the window to a capped width with a wrapped height.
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
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.util.DisplayUtil
import tv.renlera.fxconverter.util.PlayerLauncher

class InstallPromptDialog : DialogFragment() {

    /**
     * path is set before the fragment transaction is committed, so it is in place when
     * onViewCreated wires the buttons.
     */
    fun show(activity: FragmentActivity, path: String) {
        this.path = path
        show(activity.supportFragmentManager, InstallPromptDialog::class.java.simpleName)
    }

    /**
     * This is a plain field and is not put in the fragment arguments; while it is null, the
     * positive button only dismisses.
     */
    private var path: String? = null

    fun getPath(): String? = path

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // As in the sibling dialogs, the elvis throw only happens when there is no window, because
        // run returns setBackgroundDrawable's Unit.
        dialog.window?.run {
            requestFeature(Window.FEATURE_NO_TITLE)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } ?: throw NullPointerException()
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_deep_link, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        val windowSize = Point(0, 0)
        activity?.windowManager?.defaultDisplay?.getSize(windowSize)
        val minLength = min(windowSize.x, windowSize.y)
        if (minLength > 0) {
            // The shorter screen side less 80dp, which is then limited by the rounded 340dp cap
            // below.
            val dialogWidth = minLength - DisplayUtil.dpToPx(80F)
            // Caps the width at 340dp, rounded down to a multiple of 10 pixels.
            val width = (DisplayUtil.dpToPx(340F)).let {
                // For example, a cap of 935 px becomes 930, and the width is whichever of that and
                // dialogWidth is smaller.
                num -> min(dialogWidth, num - num % 10)
            }
            dialog?.window?.setLayout(
                    width,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.nagButton)?.setOnClickListener {
            dismissAllowingStateLoss()
        }

        // Any exception while filling the texts is logged rather than thrown, so the positive
        // button below still gets its listener.
        try {
            context?.apply {
                val descText = requireView().findViewById<TextView>(R.id.descTextView)
                val posButton = requireView().findViewById<Button>(R.id.posButton)

                when {
                    // Only the wording depends on this check; the click action repeats it, so an
                    // install made while the dialog is open changes what the button does.
                    PlayerLauncher.isPlayerInstalled(this) -> {
                        descText.text = context?.getString(R.string.fxp_popup_moveto)
                        posButton.text = context?.getText(R.string.btn_fxp_moveto)
                    }
                    else -> {
                        descText.text = context?.getString(R.string.fxp_popup_install)
                        posButton.text = context?.getText(R.string.btn_fxp_install)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        requireView().findViewById<Button>(R.id.posButton)?.setOnClickListener {
            // The dialog is dismissed before the launch, and nothing is launched if path or
            // context is null.
            dismissAllowingStateLoss()
            path?.let { uri ->
                context?.let {
                    when {
                        PlayerLauncher.isPlayerInstalled(it) -> {
                            PlayerLauncher.openPlayer(it, uri)
                        }
                        else -> {
                            PlayerLauncher.openMarketPage(it)
                        }
                    }
                }
            }
        }
    }
}
