/*
 * Receives the outcome of an asynchronous purchase acknowledgement and only logs it; a null result
 * is ignored.
 */
package tv.renlera.fxconverter.manager

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import tv.renlera.fxconverter.log.Logger

object AcknowledgeHandler : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult?) {
        billingResult?.run {
            // 0 is the billing library's OK response code; any other code is logged with its debug
            // message.
            if (responseCode == 0) {
                Logger.logDebugDefault("handlePurchase acknowledgePurchased ok")
            } else {
                Logger.logDebugDefault("handlePurchase acknowledgePurchased failed : $debugMessage")
            }
        }
    }
}
