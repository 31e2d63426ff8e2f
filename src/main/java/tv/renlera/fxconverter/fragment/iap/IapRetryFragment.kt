/*
 * Shows the purchase-failure screen with one retry button. The click handler comes from callers
 * through setRetryClickListener and is attached only in onViewCreated, so it must be set before
 * the view is created.
 */
package tv.renlera.fxconverter.fragment.iap

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import tv.renlera.fxconverter.R

class IapRetryFragment : Fragment() {

    private var retryClickListener: View.OnClickListener? = null

    fun setRetryClickListener(listener: View.OnClickListener?) {
        retryClickListener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_iap_ad_retry, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        retryClickListener?.let { listener ->
            view.findViewById<Button>(R.id.iap_retry_button)?.setOnClickListener(listener)
        }

        // The title is set in code to the failure string, replacing whatever the layout defines.
        view.findViewById<TextView>(R.id.iap_retry_main_title)?.text =
            getString(R.string.iap_adfree_main_failed)
    }

    /**
     * Adds nothing beyond the default teardown.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
