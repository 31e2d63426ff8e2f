/*
 * Loads and shows an AdMob rewarded ad and reports each step to a single AdEventListener
 * registered through onResult. loadAd builds a fresh RewardedAd from the unit key stored in Prefs,
 * and hideAd shows it once loaded. Earning the reward moves BillingManager.expireTime one day
 * ahead, and loadAd skips loading while ad-free time is active. showAd only opens IapAdActivity,
 * and onFinished drops the listener.
 */
package tv.renlera.fxconverter.player

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.gson.Gson
import tv.renlera.fxconverter.Prefs
import tv.renlera.fxconverter.ad.AdController
import tv.renlera.fxconverter.ad.AdEventListener
import tv.renlera.fxconverter.activity.IapAdActivity
import tv.renlera.fxconverter.log.Logger.logDebugDefault
import tv.renlera.fxconverter.manager.BillingManager
import tv.renlera.fxconverter.manager.NativeAdManager
import tv.renlera.fxconverter.model.IntersAdModel

class RewardAdPresenter: AdController {

    /**
     * Set by onResult and cleared by onFinished. Every report uses a null-safe call, so events
     * arriving while it is null are dropped.
     */
    private var view: AdEventListener? = null
    private var rewardedAd: RewardedAd? = null

    /**
     * With no stored model, or no admob entry in it, rewarded ads count as enabled.
     */
    private fun isAdmobEnabled(): Boolean = getAdModel()?.reward?.admob?.enable ?: true

    /**
     * Parses the JSON stored under Prefs.adInters again on every call, and returns null when
     * nothing is stored.
     */
    private fun getAdModel() = Prefs.getString(Prefs.adInters, null)?.run {
        Gson().fromJson(this, IntersAdModel::class.java)
    }

    private fun getAdUnitId() = getAdModel()?.reward?.admob?.key ?: "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

    override fun onFinished() {
        view = null
    }

    override fun showAd(context: Context?) {
        context?.run {
            IapAdActivity.start(this)
        }
    }

    override fun hideAd(context: Context?) {
        // While the day pass is active, the reward ad is never shown.
        if (NativeAdManager.isPremium) {
            view?.onAdShowFailed(BillingManager.getExpireDateText())
            return
        }

        (context as? Activity)?.run {
            logDebugDefault("requestRewardAd : loaded = ${rewardedAd?.isLoaded()}")

            // Shows only after the last loadAd has finished loading. Otherwise nothing is shown
            // and the view hears nothing.
            if (rewardedAd?.isLoaded() == true) {
                val adCallback = object: RewardedAdCallback() {
                    override fun onUserEarnedReward(rewardItem: RewardItem) {
                        logDebugDefault("onUserEarnedReward : RewardItem = $rewardItem")
                        // 24 × 60 × 60 × 1000 = 86,400,000 ms, so the reward lasts one day from
                        // the moment it is earned.
                        val newExpireTime = System.currentTimeMillis() + 24 * 60 * 60 * 1000
                        BillingManager.expireTime = newExpireTime
                    }

                    override fun onRewardedAdFailedToShow(errorCode: Int) {
                        super.onRewardedAdFailedToShow(errorCode)
                        // A show failure is reported through onAdLoaded.
                        view?.onAdLoaded()
                    }

                    override fun onRewardedAdClosed() {
                        super.onRewardedAdClosed()

                        when {
                            // After the ad closes, the view gets onAdLoadFailed with the expiry
                            // text if ad-free time is now active. Otherwise it gets
                            // onAdImpression.
                            BillingManager.isAdFreeActive() -> view?.onAdLoadFailed(BillingManager.getExpireDateText())
                            else -> view?.onAdImpression()
                        }
                    }

                    override fun onRewardedAdOpened() {
                        super.onRewardedAdOpened()
                    }
                }

                rewardedAd?.show(this, adCallback)
            }
        }
    }

    override fun onResult(view: AdEventListener) {
        this.view = view
    }

    override fun isAdLoaded() = rewardedAd?.isLoaded() ?: false

    override fun loadAd(context: Context?) {
        logDebugDefault("preloadRewardAd : isActiveRewardFree = ${BillingManager.isAdFreeActive()}")

        if (BillingManager.isAdFreeActive()) {
            view?.onAdShowFailed(BillingManager.getExpireDateText())
            return
        }

        if (!isAdmobEnabled()) {
            // A disabled ad source is reported through onAdClicked, the same call used for a load
            // failure.
            view?.onAdClicked()
            return
        }

        (context as? Activity)?.run {
            // Runs only for an Activity context. Each call replaces the previous RewardedAd, so an
            // earlier loaded but unshown ad can no longer be shown.
            rewardedAd = RewardedAd(this, getAdUnitId())

            val loadCallback = object: RewardedAdLoadCallback() {
                override fun onRewardedAdLoaded() {
                    logDebugDefault("rewardAdLoaded")
                    view?.onAdClosed()
                }

                override fun onRewardedAdFailedToLoad(errorCode: Int) {
                    logDebugDefault("errorCode : $errorCode")
                    view?.onAdClicked()
                }
            }

            // The view gets onAdOpened as soon as a load starts. A successful load later arrives
            // as onAdClosed.
            view?.onAdOpened()
            rewardedAd?.loadAd(AdRequest.Builder().build(), loadCallback)
        }
    }
}
