/*
 * Base activity that, during onCreate, creates a NativeAdManager and starts a load for each of
 * three native ad placements (main list, exit, player center) whose enable check returns true. It
 * then hands out loaded ads on request and destroys each manager in onDestroy. The enable checks
 * read private flags that start false, so a placement loads only in a subclass that overrides the
 * matching isXEnabled method. Only the main-list load gets a completion callback, which forwards
 * to the subclass's onAdDismissed.
 */
package tv.renlera.fxconverter.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import tv.renlera.fxconverter.Prefs
import tv.renlera.fxconverter.ad.NativeAdProvider
import tv.renlera.fxconverter.manager.NativeAdManager
import tv.renlera.fxconverter.manager.NativeAdPlacement
import tv.renlera.fxconverter.model.AdSetModel
import tv.renlera.fxconverter.model.FxNativeAd

abstract class AdActivity : AppCompatActivity(), NativeAdProvider {
    private var mainListAd: NativeAdManager? = null
    private var exitAd: NativeAdManager? = null
    private var playerCenterAd: NativeAdManager? = null
    private var interstitialAd: NativeAdManager? = null
    private var bannerAd: NativeAdManager? = null

    /**
     * False when the main-list placement was never enabled, because its manager then stays null.
     */
    override fun isMainListAdReady(): Boolean = mainListAd?.isAvailable() ?: false

    override fun getMainListAd(): FxNativeAd?  = mainListAd?.nextAd()

    override fun getPlayerCenterAd(): FxNativeAd? = playerCenterAd?.nextAd()

    open fun getExitAd(): FxNativeAd? = exitAd?.nextAd()

    /**
     * Reads the ad set JSON stored in Prefs and parses it with a new Gson on every call; it
     * returns null when nothing is stored, and each placement's load then receives that null as
     * is.
     */
    open fun getAdSetModel(): AdSetModel? {
        val json = Prefs.getString(Prefs.adset, null)
        return json?.let {
            Gson().fromJson(it, AdSetModel::class.java)
        }
    }

    protected open fun isMainListEnabled(): Boolean {
        return mainListEnabled
    }

    protected open fun isPlayerEnabled(): Boolean {
        return playerEnabled
    }

    protected open fun isExitEnabled(): Boolean {
        return exitEnabled
    }

    /**
     * Ad loads start inside super.onCreate, so in a subclass they begin before the subclass's own
     * setContentView runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showMainListAd()
        showExitAd()
        showPlayerCenterAd()
    }

    private var mainListEnabled = false
    private var exitEnabled = false
    private var playerEnabled = false

    override fun onDestroy() {
        mainListAd?.destroy()
        mainListAd = null

        exitAd?.destroy()
        exitAd = null

        interstitialAd?.destroy()
        interstitialAd = null

        bannerAd?.destroy()
        bannerAd = null

        playerCenterAd?.destroy()
        playerCenterAd = null

        super.onDestroy()
    }

    private fun showMainListAd() {
        if (isMainListEnabled()) {
            mainListAd = NativeAdManager(NativeAdPlacement.FXNATIVE_MAINLIST)
            mainListAd?.load(this, getAdSetModel()) {
                onAdDismissed()
            }
        }
    }

    abstract fun onAdDismissed()

    private fun showExitAd() {
        if (isExitEnabled()) {
            exitAd = NativeAdManager(NativeAdPlacement.FXNATIVE_EXIT)
            exitAd?.load(this, getAdSetModel(), null)
        }
    }

    private fun showPlayerCenterAd() {
        if (isPlayerEnabled()) {
            playerCenterAd = NativeAdManager(NativeAdPlacement.FXNATIVE_PLAYER_CENTER)
            playerCenterAd?.load(this, getAdSetModel(), null)
        }
    }
}
