package tv.renlera.fxconverter.fragment.output

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import tv.renlera.fxconverter.R

/**
 * Asks the user to confirm stopping a conversion and reports the choice back to the parent
 * ProgressFragment.
 */
class ConfirmStopDialogFragment: DialogFragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    /**
     * Throws IllegalStateException when no activity is attached; both buttons cast parentFragment
     * to ProgressFragment, which throws on click under any other parent.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            // Use the Builder class for convenient dialog construction
            val builder = AlertDialog.Builder(it)
            builder.setMessage(R.string.are_you_sure)
                .setPositiveButton(R.string.stop_convert, DialogInterface.OnClickListener { dialog, id ->
                    // Send the positive button event back to the parent fragment
                    (parentFragment as ProgressFragment).onDialogPositiveClick()
                })
                .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, id ->
                    // Send the negative button event back to the parent fragment
                    (parentFragment as ProgressFragment).onDialogNegativeClick()
                })

            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
