/*
 * Wraps one Play Billing client for a single in-app item, fxc_adfree_item, as a process-wide
 * singleton. connect builds the client and starts the connection; onBillingSetupFinished marks it
 * connected, re-reads owned purchases and emits the outcome on subjectConnection. Callers then
 * fetch SKU details, which are cached for purchaseAdFreeItem, and purchase results arrive in
 * onPurchasesUpdated, which emits completed purchases on subjectPurchase. handlePurchases is the
 * shared step that acknowledges a bought item and stores or clears its token in Prefs, and
 * restorePurchases reuses it after checking purchase history.
 */
package tv.renlera.fxconverter.manager

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.subjects.PublishSubject
import tv.renlera.fxconverter.Prefs
import tv.renlera.fxconverter.log.Logger

object BillingManager : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Callbacks for queryAdFreeSkuDetails: onSkuDetails runs once per matching entry, and
     * onNoSkuDetails runs when none matched or the query failed.
     */
    interface ProductDetailsListener {
        fun onNoSkuDetails()
        fun onSkuDetails(skuDetails: SkuDetails)
        fun onNotReady()
    }

    /**
     * Callbacks for restorePurchases: the first three report the history and current-state checks,
     * and onRestoreError reports a failed history query or a missing client.
     */
    interface RestoreListener {
        fun onNoPurchase()
        fun onNotPurchased()
        fun onRestored()
        fun onRestoreError(message: String?)
    }

    /**
     * Callbacks for purchaseAdFreeItem that report only whether the purchase screen could be
     * launched; the final result comes through subscribePurchaseUpdates.
     */
    interface PurchaseListener {
        fun onPurchaseStarted()
        fun onPurchaseOwned()
        fun onPurchaseError(message: String?)
    }

    /**
     * Null until connect builds it and again after endConnection; each query method checks it
     * before use.
     */
    private var billingClient: BillingClient? = null
    /**
     * Set true only by onBillingSetupFinished with an OK result, and cleared on each new
     * connection attempt or disconnect.
     */
    private var connected = false

    /**
     * PublishSubject emits only to current subscribers, so events fired before
     * subscribePurchaseUpdates or subscribeConnection is called are not replayed.
     */
    private val subjectPurchase = PublishSubject.create<Purchase>()
    private val subjectConnection = PublishSubject.create<Boolean>()
    /**
     * Filled by queryAdFreeSkuDetails and read by purchaseAdFreeItem to build the billing flow.
     */
    private var skuDetails: SkuDetails? = null

    private val ready: Boolean
        get() = billingClient != null && connected

    /**
     * Persisted in Prefs so it survives restarts; handlePurchases and restorePurchases write it,
     * and a read with nothing stored returns the empty-string default.
     */
    var freePurchaseToken: String
        get() = Prefs.getString(Prefs.inappAdfreePurchaseToken, "")
        set(value) {
            Prefs.putString(Prefs.inappAdfreePurchaseToken, value)
        }

    private val expireDateFormat = SimpleDateFormat("MM.dd HH:mm")

    fun getExpireDateText(): String {
        return expireDateFormat.format(Date(expireTime))
    }

    /**
     * Stored in Prefs as epoch milliseconds; the default of 0 means no active period.
     */
    var expireTime: Long
        get() = Prefs.getLong(Prefs.fxpRafTime, 0)
        set(value) {
            Prefs.putLong(Prefs.fxpRafTime, value)
        }

    fun isAdFreeActive(): Boolean {
        val time = System.currentTimeMillis()
        // True only when 1 <= now < expireTime. With expireTime 0 the range is empty; with
        // expireTime 1000, a time of 999 passes and 1000 fails.
        return time in 1 until expireTime
    }

    fun connect(context: Context): Boolean {
        try {
            // Reuses an existing client, so repeated connect calls do not build a second one.
            if (billingClient == null) {
                val builder = BillingClient.newBuilder(context)
                builder.enablePendingPurchases()
                builder.setListener(this)
                billingClient = builder.build()
            }
        } catch (e: Exception) {
            // A failed build leaves no client, so startConnection then returns false.
            billingClient = null
        }
        return startConnection()
    }

    private fun startConnection(): Boolean {
        val client = billingClient
        // Returns false without reconnecting when there is no client or it is already ready; true
        // means only that an attempt was started, not that it succeeded.
        if (client == null || client.isReady) {
            return false
        }
        // Cleared first so ready stays false until onBillingSetupFinished reports OK.
        connected = false
        billingClient?.startConnection(this)
        return true
    }

    fun endConnection() {
        try {
            billingClient?.endConnection()
        } catch (e: Exception) {
            Logger.logErrorDefault("FxIap endConnection : $e")
        } finally {
            // Runs in finally so the state resets even if endConnection throws; connect must be
            // called again before any further use.
            connected = false
            billingClient = null
        }
    }

    override fun onBillingServiceDisconnected() {
        connected = false
        // Reconnects at once after the service drops; the return value is ignored.
        startConnection()
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            0 -> {
                Logger.logDebugDefault("onBillingSetupFinished OK")
                connected = true
                // Runs the synchronous purchase query so an owned item is acknowledged and its
                // token saved as soon as the client is connected.
                val purchase = queryAdFreePurchase()
                logPurchaseState(purchase)
                subjectConnection.onNext(true)
            }
            // Code 1 is the library's user-canceled response; this branch logs but emits nothing
            // to subjectConnection.
            1 -> {
                Logger.logDebugDefault("onBillingSetupFinished code = ${billingResult.debugMessage}")
            }
            3 -> {
                Logger.logDebugDefault("onBillingSetupFinished code = ${billingResult.debugMessage}")
                subjectConnection.onNext(false)
            }
            else -> {
                Logger.logDebugDefault("onBillingSetupFinished code = ${billingResult.debugMessage}")
                subjectConnection.onNext(false)
            }
        }
    }

    fun subscribeConnection(uiCallback: Action1<Boolean>, action: Action1<Throwable>): Subscription {
        // Results are delivered on the Android main thread, and the second action receives errors.
        return subjectConnection.observeOn(AndroidSchedulers.mainThread()).subscribe(uiCallback, action)
    }

    fun subscribePurchaseUpdates(uiCallback: Action1<Purchase>, action: Action1<Throwable>): Subscription {
        return subjectPurchase.observeOn(AndroidSchedulers.mainThread()).subscribe(uiCallback, action)
    }

    fun purchaseAdFreeItem(activity: Activity, listener: PurchaseListener) {
        if (!ready) {
            listener.onPurchaseError("disableToPurchase")
            return
        }
        val params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
        val result = billingClient?.launchBillingFlow(activity, params)
        // Codes follow BillingClient: 0 means the purchase screen opened, and 7 means the item is
        // already owned; any other code is passed on as an error message.
        when {
            result == null -> listener.onPurchaseError("disableToPurchase")
            result.responseCode == 0 -> {
                Logger.logDebugDefault("purchaseAdfreeItem - onRequestStart")
                listener.onPurchaseStarted()
            }
            result.responseCode == 7 -> {
                Logger.logDebugDefault("purchaseAdfreeItem - alreadyOwned")
                listener.onPurchaseOwned()
            }
            else -> {
                Logger.logDebugDefault("purchaseAdfreeItem - onRequestError")
                listener.onPurchaseError(result.debugMessage)
            }
        }
    }

    fun queryAdFreeSkuDetails(listener: ProductDetailsListener) {
        if (!ready) {
            listener.onNotReady()
            return
        }
        val skuList = ArrayList<String>()
        skuList.add("fxc_adfree_item")
        val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
                .build()
        val client = billingClient
        if (client != null) {
            client.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                skuDetails = null
                if (billingResult.responseCode == 0) {
                    // SKUs are compared ignoring case; if several entries match, the listener gets
                    // each one and the last stays cached.
                    skuDetailsList
                            .filter { it.sku.equals("fxc_adfree_item", ignoreCase = true) }
                            .forEach { detail ->
                                skuDetails = detail
                                listener.onSkuDetails(detail)
                            }
                }
                if (skuDetails == null)
                    listener.onNoSkuDetails()
            }
        } else {
            listener.onNotReady()
        }
    }

    fun restorePurchases(listener: RestoreListener?) {
        val client = billingClient
        if (client != null) {
            // Checks history first and then the current purchase list, so a restore needs both a
            // past record and a purchase that is now PURCHASED (state 1).
            client.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { billingResult, historyRecords ->
                if (billingResult.responseCode == 0) {
                    var foundAdFreeToken = false
                    var adFreeToken: String? = null
                    historyRecords
                            .filter { it.sku.equals("fxc_adfree_item", ignoreCase = true) }
                            .forEach { hist ->
                                adFreeToken = hist.purchaseToken
                                if (adFreeToken != null) {
                                    Logger.logDebugDefault("queryPurchaseHistoryAsync token=$adFreeToken")
                                    foundAdFreeToken = true
                                }
                            }
                    if (foundAdFreeToken) {
                        val purchase = queryAdFreePurchase()
                        if (purchase != null) {
                            if (purchase.purchaseState == 1) {
                                freePurchaseToken = adFreeToken!!
                                listener?.onRestored()
                            } else {
                                listener?.onNotPurchased()
                            }
                        } else {
                            listener?.onNoPurchase()
                        }
                    } else {
                        listener?.onNoPurchase()
                    }
                } else {
                    listener?.onRestoreError(billingResult.debugMessage)
                }
            }
        } else {
            listener?.onRestoreError("Billing Client Error")
        }
    }

    private fun queryAdFreePurchase(): Purchase? {
        // A synchronous query of owned in-app items; it yields null when there is no client or no
        // list, and otherwise the result of handlePurchases.
        val purchaseResult = billingClient?.queryPurchases(BillingClient.SkuType.INAPP)
        return if (purchaseResult?.purchasesList != null) {
            handlePurchases(purchaseResult.purchasesList!!)
        } else {
            null
        }
    }

    private fun logPurchaseState(purchase: Purchase?) {
        if (purchase != null) {
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> Logger.logDebugDefault("purchaseState : PURCHASED")
                Purchase.PurchaseState.PENDING -> Logger.logDebugDefault("purchaseState : PENDING")
                else -> Logger.logDebugDefault("purchaseState : UNSPECIFIED_STATE")
            }
        } else {
            Logger.logDebugDefault("purchaseState : purchase null")
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // 0 is OK, 7 is already owned and triggers a silent restore, and -1 is service
        // disconnected and triggers a reconnect; other codes are only logged.
        when (billingResult.responseCode) {
            0 -> {
                if (purchases != null) {
                    val purchase = handlePurchases(purchases)
                    // Only a PURCHASED item (state 1) reaches subjectPurchase subscribers; pending
                    // or other states are not emitted.
                    if (purchase != null && purchase.purchaseState == 1) {
                        subjectPurchase.onNext(purchase)
                    }
                }
            }
            7 -> { //이미 프리가 있다.
                restorePurchases(null)
            }
            -1 -> startConnection()
            else -> Logger.logDebugDefault("onPurchasesUpdated : ${billingResult.debugMessage}")
        }
    }


    /**
     * Returns the first entry whose SKU matches, ignoring case, and updates the stored token by
     * its state; a PURCHASED entry without a token is passed over and the loop moves on.
     */
    private fun handlePurchases(purchases: List<Purchase>): Purchase? {
        for (purchase in purchases) {
            if (purchase.sku.equals("fxc_adfree_item", ignoreCase = true)) {
                when {
                    purchase.purchaseState == 1 -> {
                        if (purchase.purchaseToken != null) {

                            // Acknowledgement is asynchronous; AcknowledgeHandler only logs the
                            // outcome, and the token is saved without waiting for it.
                            if (!purchase.isAcknowledged) {
                                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                                billingClient?.acknowledgePurchase(acknowledgePurchaseParams, AcknowledgeHandler)
                            }

                            freePurchaseToken = purchase.purchaseToken
                            Logger.logDebugDefault("handlePurchases : PURCHASED save-token=${purchase.purchaseToken}")
                            return purchase
                        }
                    }
                    purchase.purchaseState == 2 -> {
                        Logger.logDebugDefault("handlePurchases : PENDING token = ${purchase.purchaseToken}")
                        // A pending payment clears the stored token, so no earlier token remains
                        // saved while the state is pending.
                        freePurchaseToken = ""
                        return purchase
                    }
                    else -> {
                        // Other states return the purchase but leave the stored token unchanged.
                        Logger.logDebugDefault("handlePurchases UNSPECIFIED_STATE : ${purchase.purchaseState}")
                        return purchase
                    }
                }
            }
        }
        return null
    }
}
