/*
 * Hosts the output screen: a ViewPager2 with a video tab at position 0 and an audio tab at 1, plus
 * a native ad panel. onResume picks the tab from HomeActivity.filePathDst and then clears it, so
 * the jump happens once per new destination. Ads follow the start/stop cycle: onStart creates a
 * NativeAdManager and loads ads, its callback and onResume both go through findFreshAd and showAd,
 * and onStop releases the ad, the manager and the timer. When NativeAdManager reports ads blocked
 * or premium, no manager is made and onResume releases any ad.
 */
package tv.renlera.fxconverter.fragment.output

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import tv.renlera.fxconverter.HomeActivity
import tv.renlera.fxconverter.MyApplication
import tv.renlera.fxconverter.Prefs
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.ad.TitledScreen
import tv.renlera.fxconverter.adapter.OutputPagerAdapter
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.manager.NativeAdManager
import tv.renlera.fxconverter.manager.NativeAdPlacement
import tv.renlera.fxconverter.model.AdSetModel
import tv.renlera.fxconverter.model.FxNativeAd
import tv.renlera.fxconverter.view.FxNativeAdLayout

class OutputFragment : Fragment(), TitledScreen {
    private var adManager: NativeAdManager? = null
    private var nativeAd: FxNativeAd? = null
    /**
     * Time in ms when an ad was last bound; 0 means none, which makes the next findFreshAd fetch
     * at once.
     */
    private var lastAdTime: Long = 0
    /**
     * 3000 ms: an ad bound more recently than this is kept rather than swapped on resume or load.
     */
    private val adMaxAgeMillis = TimeUnit.SECONDS.toMillis(3)

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.logDebugDefault("🌱 onCreate()")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_output, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        val rootView = requireView()
        val pos = rootView.findViewById<ViewPager2>(R.id.viewPager).currentItem
        Logger.logDebugDefault("🌱 onResume(): rootView.viewpager.currentItem=$pos")
        super.onResume()
        // Only when the activity holds a destination path is the output list flagged to scroll to
        // the top and the matching tab selected.
        if ((activity as HomeActivity).filePathDst != null) {
            MyApplication.outputListScrollToTop = true
            val filePathDst = (activity as HomeActivity).filePathDst
            // Select the audio tab for audio output, the video tab otherwise
            if (filePathDst.contains("/audio/")) {
                rootView.findViewById<ViewPager2>(R.id.viewPager).currentItem = 1
            } else {
                rootView.findViewById<ViewPager2>(R.id.viewPager).currentItem = 0
            }
        }
        logTabPosition()
        (activity as HomeActivity).run {
            // Clearing the intent action and filePathDst makes the tab switch one-shot; later
            // resumes keep whatever tab the user picked.
            intent.action = null
            filePathDst = null
        }
        Logger.logDebugDefault("🤡 adRemoval=${NativeAdManager.isAdsBlocked} isRewarded=${NativeAdManager.isPremium}")
        if (!NativeAdManager.isAdsBlocked && !NativeAdManager.isPremium) {
            // May return null, in which case showAd keeps the current ad or hides the panel.
            val ad = findFreshAd()
            showAd(ad)
        } else {
            releaseAd()
        }
    }

    override fun onStart() {
        Logger.logDebugDefault("🌱 onStart()")
        super.onStart()

        if (!NativeAdManager.isAdsBlocked && !NativeAdManager.isPremium) {
            // A new manager for each start; onStop destroys it through releaseAd, so no manager
            // outlives a start/stop pair.
            adManager = NativeAdManager(NativeAdPlacement.FXNATIVE_OUTPUT)
            adManager?.let { adManager ->
                adManager.load(MyApplication.getInstance(), loadAdSettings()) {
                    Logger.logDebugDefault("🤡 adLoaded")
                    val ad = findFreshAd()
                    showAd(ad)
                }
            }
        }
    }

    override fun onStop() {
        Logger.logDebugDefault("🌱 onStop()")
        releaseAd()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rootView = requireView()
        // activity!! throws if the fragment is detached; the pager adapter is built on the host
        // activity.
        rootView.findViewById<ViewPager2>(R.id.viewPager).adapter = OutputPagerAdapter(activity!!)
        rootView.findViewById<ViewPager2>(R.id.viewPager).registerOnPageChangeCallback(pageChangeListener)
        TabLayoutMediator(
            rootView.findViewById(R.id.tabLayout),
            rootView.findViewById(R.id.viewPager)
        ) { tab: TabLayout.Tab, position: Int ->
            when (position) {
                0 -> tab.text = getText(R.string.video)
                1 -> tab.text = getText(R.string.audio)
            }
        }.attach()
    }

    override fun getTitle(): String {
        return getString(R.string.bottom_nav_output)
    }

    /**
     * These TitledScreen actions do nothing on this screen, and isLoading always reports false.
     */
    override fun refreshAds() {
    }

    override fun deleteSelected() {
    }

    override fun isLoading(): Boolean {
        return false
    }

    override fun refreshThumbSetting() {
    }

    override fun selectAll(selected: Boolean) {
    }

    private val pageChangeListener: ViewPager2.OnPageChangeCallback =
        object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                Logger.logVerboseDefault("🤡 onPageSelected: pos=$position")
                super.onPageSelected(position)
                logTabPosition()
            }
        }

    fun logTabPosition() {
        requireView().findViewById<ViewPager2>(R.id.viewPager).also {
            Logger.logVerboseDefault("🤡 updateTab(): position=${it.currentItem}")
        }
    }

    /**
     * Tears down the shown ad, the manager and the panel, then resets lastAdTime so the next
     * showing fetches immediately.
     */
    private fun releaseAd() {
        nativeAd?.destroyAd()
        nativeAd = null

        adManager?.destroy()
        adManager = null

        requireView().findViewById<LinearLayout>(R.id.adGroup).visibility = View.GONE

        lastAdTime = 0
    }

    private fun loadAdSettings(): AdSetModel? {
        var adSetModel: AdSetModel? = null
        // The stored ad set is JSON; Gson throws JsonSyntaxException if it is malformed, and a
        // missing preference yields null.
        val adSetStr = Prefs.getString(Prefs.adset, null)
        if (adSetStr != null) {
            adSetModel = Gson().fromJson(adSetStr, AdSetModel::class.java)
        }
        return adSetModel
    }

    private fun showAd(ad: FxNativeAd?) {
        Logger.logDebugDefault("🤡 reloadAdView()")

        // No new ad and none shown hides the panel; no new ad while one is shown leaves that one
        // in place.
        if (ad == null && nativeAd == null) {
            requireView().findViewById<LinearLayout>(R.id.adGroup).visibility = View.GONE

            return
        } else if (ad == null) {
            return
        }

        nativeAd?.destroyAd()
        nativeAd = ad

        nativeAd?.admobNativeAd?.let { ad ->
            requireView().findViewById<LinearLayout>(R.id.adGroup).visibility = View.VISIBLE
            requireView().findViewById<FxNativeAdLayout>(R.id.fx_native_list_layout)
                .bindAdmobAd(ad)
            lastAdTime = System.currentTimeMillis()
        }

        // If both AdMob and Facebook ads are set, both are bound in turn and the Facebook one ends
        // up bound last.
        nativeAd?.fbNativeAd?.let { ad ->
            requireView().findViewById<LinearLayout>(R.id.adGroup).visibility = View.VISIBLE
            requireView().findViewById<FxNativeAdLayout>(R.id.fx_native_list_layout)
                .bindFacebookAd(ad)
            lastAdTime = System.currentTimeMillis()
        }
    }

    // Returns no ad while the shown one is still fresh, otherwise the manager's next ad
    private fun findFreshAd(): FxNativeAd? {
        val now = System.currentTimeMillis()
        val adAgeMillis = now - lastAdTime
        return when {
            // Example: an ad bound 2000 ms ago gives age 2000, inside 1..3000, so null; at 5000
            // ms, or with lastAdTime 0, the age is outside and the manager's next ad is taken. An
            // age of 0, bound this same millisecond, also falls outside.
            adAgeMillis in 1..adMaxAgeMillis -> {
                null
            }
            else -> {
                adManager?.nextAd()
            }
        }
    }
}
