package tv.renlera.fxconverter.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import tv.renlera.fxconverter.MyApplication
import tv.renlera.fxconverter.Prefs
import tv.renlera.fxconverter.R

/**
 * Asks for a rating. OK opens the store page; the answers and the times shown per version are kept
 * in the review counters of Prefs.
 */
class ReviewDialogFragment : DialogFragment() {

    fun showForActivity(activity: FragmentActivity) {
        Prefs.incrementVersionCount(Prefs.showReviewCount)
        show(activity.supportFragmentManager, ReviewDialogFragment::class.java.simpleName)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setMessage(R.string.rating)
            .setPositiveButton(R.string.ok) { _, _ ->
                Prefs.putBoolean(Prefs.reviewLike, true)
                MyApplication.getInstance().openMarket()
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                Prefs.putBoolean(Prefs.reviewDislike, true)
            }
            .create()
    }
}
