/*
 * Lets the user buy or restore the ad-free purchase, swapping one frame between a purchase
 * fragment and a retry fragment. onCreate shows the purchase fragment and subscribes to
 * BillingManager: a purchase update marks the fragment purchased, a connected signal queries the
 * product price, and a disconnect or connection error switches to the retry fragment. Retry
 * switches back and queries again. An owned purchase and the restore button both run
 * observePurchaseResults, which reports its outcome in an alert, and onDestroy releases all
 * subscriptions together.
 */
package tv.renlera.fxconverter.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.SkuDetails
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.fragment.iap.IapAdPurchaseFragment
import tv.renlera.fxconverter.fragment.iap.IapRetryFragment
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.manager.BillingManager
import tv.renlera.fxconverter.manager.NativeAdManager

/**
 * Extends AppCompatActivity directly rather than AdActivity, so no native ad placement loads on
 * this screen.
 */
class IapAdActivity() : AppCompatActivity() {

    private var purchaseFragment: IapAdPurchaseFragment? = null
    private var errorFragment: IapRetryFragment? = null

    /**
     * Holds both BillingManager subscriptions so onDestroy can unsubscribe them in one call,
     * stopping callbacks into a destroyed activity.
     */
    private val subscriptions = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init layout
        setContentView(R.layout.activity_iap_ad)

        setupToolbar()
        setupPurchaseFragment()

        subscriptions.add(
            BillingManager.subscribePurchaseUpdates(Action1 {
                purchaseFragment?.showPurchasedState()
            }, Action1 { throwable ->
                Logger.logErrorDefault("subscriptionPurchase ex : ${throwable.localizedMessage}")
            })
        )

        subscriptions.add(
            BillingManager.subscribeConnection(Action1 { connected ->
                if (connected) {
                    queryPurchases()
                } else {
                    setupErrorFragment()
                }
            }, Action1 { throwable ->
                Logger.logErrorDefault("subscriptionConnection ex : ${throwable.localizedMessage}")
                setupErrorFragment()
            })
        )
    }

    override fun onDestroy() {
        subscriptions.unsubscribe()
        super.onDestroy()
    }

    private fun setupPurchaseFragment() {
        // The fragment and its click listeners are created once; a retry reuses the same instance,
        // so the listeners are not registered twice.
        if (purchaseFragment == null) {
            purchaseFragment = IapAdPurchaseFragment()

            // Click listeners
            purchaseFragment?.setAdFreeClickListener(View.OnClickListener {
                // Purchase
                BillingManager.purchaseAdFreeItem(this@IapAdActivity, object : BillingManager.PurchaseListener {
                    override fun onPurchaseStarted() {
                    }

                    override fun onPurchaseError(msg: String?) {
                        setupErrorFragment()
                    }

                    // An already owned item goes through the restore flow, which decides the
                    // fragment state and the alert to show.
                    override fun onPurchaseOwned() {
                        observePurchaseResults()
                    }
                })
            })

            purchaseFragment?.setRestoreClickListener(View.OnClickListener {
                // Restore
                observePurchaseResults()
            })
        }

        // commitAllowingStateLoss lets the swap go through even when a billing callback arrives
        // after the activity saved its state, where commit would throw.
        purchaseFragment?.let { fragment ->
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.iap_ad_frame_layout, fragment)
                .commitAllowingStateLoss()
        }

        // Queried after the swap is scheduled, so the price reaches a fragment that has its view.
        // Query product only if not purchased
        if (!NativeAdManager.isPremium) {
            queryPurchases()
        }
    }

    private fun setupErrorFragment() {
        if (errorFragment == null) {
            errorFragment = IapRetryFragment()

            // Setup click listener
            errorFragment?.setRetryClickListener(View.OnClickListener {
                // Retry swaps the purchase fragment back in, which also fetches the price again
                // unless the premium flag is set.
                setupPurchaseFragment()
            })
        }

        errorFragment?.let { fragment ->
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.iap_ad_frame_layout, fragment)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Fetches the ad-free product details and gives them to the purchase fragment for its price; a
     * missing product shows the retry fragment.
     */
    private fun queryPurchases() {
        BillingManager.queryAdFreeSkuDetails(object : BillingManager.ProductDetailsListener {
            override fun onSkuDetails(details: SkuDetails) {
                purchaseFragment?.showPriceDetails(details)
            }

            override fun onNoSkuDetails() {
                setupErrorFragment()
            }

            override fun onNotReady() {
                // When connect returns true nothing more happens here; the price is fetched again
                // only when the connection subscription in onCreate delivers true.
                if (!BillingManager.connect(this@IapAdActivity)) {
                    setupErrorFragment()
                }
            }
        })
    }

    private fun setupToolbar() {
        val rootView = this@IapAdActivity.window.decorView.rootView
        setSupportActionBar(rootView.findViewById<View>(R.id.toolbar) as Toolbar?)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.title = getString(R.string.setting_group_iap)
    }

    /**
     * Runs a restore and maps each of its four outcomes to an alert; only a successful restore
     * also switches the fragment to its purchased state.
     */
    private fun observePurchaseResults() {
        BillingManager.restorePurchases(object : BillingManager.RestoreListener {
            override fun onRestored() {
                purchaseFragment?.showPurchasedState()
                showAlert(getString(R.string.iap_restore_success))
            }

            override fun onNoPurchase() {
                showAlert(getString(R.string.iap_restore_failed))
            }

            override fun onNotPurchased() {
                showAlert(getString(R.string.iap_purchase_pending_alert))
            }

            override fun onRestoreError(msg: String?) {
                var message = msg
                // A null error becomes "Api error", so the alert shows the network_exception text,
                // a line break, and then that message.
                if (null == message) {
                    message = "Api error"
                }

                showAlert(
                    getString(R.string.network_exception)
                            + " \n " + message
                )
            }
        })
    }

    private fun showAlert(msg: String?) {
        // A null message shows no dialog; the OK button has no listener and only dismisses the
        // dialog.
        if (null != msg) {
            AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.ok), null)
                .show()
        }
    }

    companion object IapAdLauncher {
        @JvmStatic
        fun start(context: Context): Unit {
            val intent = Intent(context, IapAdActivity::class.java)
            context.startActivity(intent)
        }
    }

}
