/*
 * Keeps native-ad placeholder rows mixed into a RecyclerView list, and binds either those
 * placeholders or the subclass's own rows. Placeholders are VideoMetadata or NetworkConfig objects
 * whose identifying fields are null, inserted straight into the list the caller passed in. Data
 * changes go through one sequence: strip placeholders and destroy loaded ads, apply the change to
 * the bare list, reinsert placeholders, then notify. Loaded ads are cached by adapter position and
 * fetched the first time a placeholder row is bound, until destroy() is called.
 */
package tv.renlera.fxconverter.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.collection.SimpleArrayMap
import androidx.recyclerview.widget.RecyclerView
import io.realm.RealmModel
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.ad.DataBindable
import tv.renlera.fxconverter.ad.NativeAdProvider
import tv.renlera.fxconverter.adapter.holder.AdViewHolder
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.manager.NativeAdManager
import tv.renlera.fxconverter.model.FxNativeAd
import tv.renlera.fxconverter.model.NetworkConfig
import tv.renlera.fxconverter.model.VideoMetadata
import tv.renlera.fxconverter.util.DeviceInfo

/**
 * Subclasses supply normal rows through createItemViewHolder and bindItemViewHolder. datas is
 * edited in place, so the caller's own list also gains and loses placeholders.
 */
abstract class AdAdapter<T : RealmModel>(private val adClass: Class<T>, private val adBehavior: NativeAdProvider, private val datas: MutableList<T>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DataBindable<T> {
    private val className: String = javaClass.simpleName

    /**
     * Set when a placeholder is inserted; refreshAds uses it to skip a full refresh when there is
     * nothing to remove.
     */
    private var hasAd = false
    /**
     * Once true, ads that finish loading are destroyed instead of shown.
     */
    private var destroyed = false
    /**
     * Loaded ads keyed by adapter position, so keys are positions in the list with placeholders
     * included.
     */
    private val adMap = HashMap<Int, FxNativeAd>()

    init {
        // Number of rows between ads, derived from the screen's longer side
        val p = DeviceInfo.getScreenSize()
        val max = Math.max(p.x, p.y)
        val height = DimenUtils.getDimen(R.dimen.thumb_height) + DimenUtils.getDimen(R.dimen.row_padding) * 2
        // With a 1920 px longer side and a 200 px row, (1920 - 400) / 200 = 7 by integer division:
        // about one screenful of rows, minus two. The value lives in the companion, so every
        // instance shares the one set by the latest construction.
        adInterval = (max - height * 2) / height
        // adInterval must be set first, because insertAds takes positions modulo it and compares
        // against it.
        insertAds()
    }

    private fun clearAds() {
        Logger.logDebug(TAG, "clearAd $className")
        // Walks from the end so that removing a placeholder does not shift the indices still to be
        // checked.
        var index = itemCount - 1
        while (index >= 0) {
            if (isAdItem(datas[index])) {
                datas.removeAt(index)
            }
            index--
        }
        // Every loaded ad is released, because its position key no longer matches once rows move.
        for (ad in adMap.values) {
            ad.destroyAd()
        }
        adMap.clear()
        hasAd = false
    }

    private fun insertAds() {
        // No placeholders for premium users, when ads are blocked, or when the provider has no
        // main-list ad ready.
        if (NativeAdManager.isPremium || !adBehavior.isMainListAdReady() || NativeAdManager.isAdsBlocked) {
            return
        }

        // A list shorter than one interval gets a single placeholder appended at the end.
        if (itemCount < adInterval) {
            Logger.logDebug(TAG, "insertAd last $className")
            if (isVideoClass(adClass)) {
                (datas as MutableList<Any>).add(VideoMetadata())
                hasAd = true
            } else if (isNetworkClass(adClass)) {
                (datas as MutableList<Any>).add(NetworkConfig())
                hasAd = true
            }
        } else {
            // Goes from high positions to low, so each insertion leaves the lower positions
            // untouched. With adInterval 5 and 12 items, pos 10 inserts at index 10 and then pos 5
            // inserts at index 4, giving 14 rows. Only multiples up to 6 * adInterval qualify, so
            // at most six placeholders are added.
            for (pos in itemCount downTo 1) {
                if (pos % adInterval == 0 && pos <= 6 * adInterval) {
                    Logger.logDebug(TAG, "insertAd $className $pos")
                    // The first placeholder moves up one row, to index adInterval - 1.
                    val offset = if (pos == adInterval) 1 else 0
                    if (isVideoClass(adClass)) {
                        (datas as MutableList<Any>).add(pos - offset, VideoMetadata())
                        hasAd = true
                    } else if (isNetworkClass(adClass)) {
                        (datas as MutableList<Any>).add(pos - offset, NetworkConfig())
                        hasAd = true
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (isAdItem(datas[position])) {
            TYPE_VIEWER_AD_VIEW
        } else TYPE_VIEWER_NORMAL_VIEW
    }

    override fun onBindViewHolder(srcHolder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_VIEWER_AD_VIEW) {
            bindAdView(srcHolder, position)
        } else {
            srcHolder.itemView.visibility = View.VISIBLE
            bindItemViewHolder(srcHolder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        Logger.logDebug(TAG, "onCreateViewHolder $className")

        return if (viewType == TYPE_VIEWER_AD_VIEW) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_local_list_ad, parent, false)
            AdViewHolder(view)
        } else createItemViewHolder(parent, viewType)
    }

    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    abstract fun bindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)


    private fun showFacebookAd(holder: AdViewHolder): Boolean {
        Logger.logDebug(TAG, "showFab")
        try {
            // Looks the ad up by the holder's current adapter position. An exception while binding
            // is logged and reported as false, so the caller hides the row.
            val ad = adMap[holder.adapterPosition]
            holder.bindFacebook(ad?.fbNativeAd)
            return true
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return false
    }

    fun destroy() {
        Logger.logDebug(TAG, "destroy")
        destroyed = true
        clearAds()
        // This also empties the caller's list, since datas is that same list.
        datas.clear()
    }

    /**
     * Counts only real items, skipping placeholders.
     */
    fun getNonAdCount(): Int {
        val newData = ArrayList<T>()
        for (d in datas) {
            if (!isAdItem(d)) {
                newData.add(d)
            }
        }
        return newData.size
    }

    fun refreshAds() {
        if (NativeAdManager.isPremium || NativeAdManager.isAdsBlocked) {
            Logger.logDebug(TAG, "refreshAd removedAd : $className")
            // The full rebuild happens only when placeholders were present; otherwise nothing
            // changes.
            if (hasAd) {
                clearAds()
                notifyDataSetChanged()
            }
        } else {
            Logger.logDebug(TAG, "refreshAd : $className")
            // Rebinds every placeholder row so that bindAdView runs again; i tracks each row's
            // index.
            var i = 0
            for (obj in datas) {
                if (isAdItem(obj)) {
                    notifyItemChanged(i)
                }
                i++
            }
        }
    }

    private fun hideAdView(holder: AdViewHolder) {
        Logger.logDebug(TAG, "hide")
        holder.hideAds()
        // INVISIBLE keeps the row's space in the list while no ad is shown.
        holder.itemView.visibility = View.INVISIBLE
    }

    private fun bindAdView(holder: RecyclerView.ViewHolder, position: Int) {
        Logger.logDebug(TAG, "onBindAdView $className : $position")
        holder.itemView.setBackgroundColor(0xFFF9F9F9.toInt())

        if (holder is AdViewHolder) {
            // Position-keyed cache; a miss starts a fresh load below.
            val ad = adMap[position]

            if (ad != null) {
                when (ad.adType!!) {
                    FxNativeAd.AdType.ADMOB -> if (!showAdmobAd(holder)) {
                        hideAdView(holder)
                    }
                    FxNativeAd.AdType.FACEBOOK -> if (!showFacebookAd(holder)) {
                        hideAdView(holder)
                    }
                }
            } else {
                // The row stays hidden until the load finishes.
                hideAdView(holder)
                // Both subscribeOn and observeOn use the main thread, so getMainListAd and the map
                // update run in a later main-thread task, after this bind returns.
                Single.fromCallable {
                    val newAd = adBehavior.getMainListAd()
                    if (newAd != null) {
                        // Any ad already stored at this position is destroyed before it is
                        // replaced.
                        val prevAd = adMap[position]
                        prevAd?.destroyAd()
                        adMap[position] = newAd
                        // A load that finishes after destroy() is destroyed at once, and null is
                        // returned.
                        if (destroyed) {
                            newAd.destroyAd()
                        } else {
                            return@fromCallable newAd
                        }
                    }
                    null
                }.subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { ad1 ->
                            if (ad1 != null) {
                                // Checked again because destroy() may run between the load and its
                                // delivery.
                                if (!destroyed) {
                                    when (ad1.adType!!) {
                                        FxNativeAd.AdType.ADMOB -> if (!showAdmobAd(holder)) {
                                            hideAdView(holder)
                                        }
                                        FxNativeAd.AdType.FACEBOOK -> if (!showFacebookAd(holder)) {
                                            hideAdView(holder)
                                        }
                                    }
                                } else {
                                    ad1.destroyAd()
                                }
                            }
                        }
            }
        }
    }

    /**
     * Indices refer to the list without placeholders, since those are cleared first. Removal runs
     * from the end so that lower indices stay valid.
     */
    override fun removeItems(indexList: List<Int>) {
        Logger.logDebug(TAG, "removed : $indexList")
        clearAds()
        var i = itemCount - 1
        while (i >= 0) {
            if (indexList.contains(i)) {
                datas.removeAt(i)
            }
            i--
        }
        insertAds()
        notifyDataSetChanged()
    }

    override fun insertItems(insertedMap: LinkedHashMap<Int, T>) {
        Logger.logDebug(TAG, "inserted : " + insertedMap.keys)
        clearAds()
        for (index in insertedMap.keys) {
            // Keys are applied in the map's insertion order, each against the list as already
            // grown by earlier inserts; a null value throws.
            datas.add(index, insertedMap[index]!!)
        }
        insertAds()
        notifyDataSetChanged()
    }

    private fun showAdmobAd(holder: AdViewHolder): Boolean {
        Logger.logDebug(TAG, "showAdmob")
        try {
            val ad = adMap[holder.adapterPosition]
            holder.bindAdmob(ad?.admobNativeAd)
            return true
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return false
    }

    override fun changeItems(changedMap: SimpleArrayMap<Int, T>) {
        Logger.logDebug(TAG, "changed : $changedMap")
        clearAds()
        run {
            var i = 0
            val size = changedMap.size()
            while (i < size) {
                val key = changedMap.keyAt(i)
                val value = changedMap.get(key)!!
                // Keys outside the placeholder-free list are skipped rather than appended.
                if (key in 0..(datas.size - 1)) {
                    datas.removeAt(key)
                    datas.add(key, value)
                }
                i++
            }
        }

        insertAds()

        // With placeholders back in, each changed item's row is found by value rather than by its
        // key.
        for (i in 0 until changedMap.size()) {
            val key = changedMap.keyAt(i)
            val value = changedMap.get(key)!!
            val index = indexOfItem(value)
            if (index in 0..(datas.size - 1)) {
                notifyItemChanged(index)
            }
        }

        // Rebinds the placeholder rows as well, or removes them all if ads have become disabled.
        refreshAds()
    }

    /**
     * Placeholders are recognised only by their null fields, so a real item with those fields null
     * counts as an ad.
     */
    private fun isAdItem(item: T): Boolean {
        return if (item is VideoMetadata) {
            item._fullPath == null && item._displayDirName == null
        } else if (item is NetworkConfig) {
            item._title == null
        } else false
    }

    override fun resetItems(list: List<T>?) {
        Logger.logDebug(TAG, "resetData")
        clearAds()
        datas.clear()
        // A null or empty list can still receive the single placeholder that insertAds appends to
        // short lists.
        if (list != null && list.isNotEmpty()) {
            datas.addAll(list)
        }
        insertAds()
        notifyDataSetChanged()
    }

    private fun isVideoClass(cls: Class<*>): Boolean {
        // True when cls is VideoMetadata or one of its supertypes.
        return cls.isAssignableFrom(VideoMetadata::class.java)
    }

    private fun isNetworkClass(cls: Class<*>): Boolean {
        // True when cls is NetworkConfig or one of its supertypes.
        return cls.isAssignableFrom(NetworkConfig::class.java)
    }

    protected fun getItem(position: Int): T {
        return datas[position]
    }

    protected fun indexOfItem(target: T): Int {
        return datas.indexOf(target)
    }

    companion object {
        private val TAG = "AdAdapter"
        private val TYPE_VIEWER_NORMAL_VIEW = 2
        private val TYPE_VIEWER_AD_VIEW = 1

        /**
         * Shared by every instance; it is -1 until the first construction sets it.
         */
        private var adInterval = -1
    }

}
