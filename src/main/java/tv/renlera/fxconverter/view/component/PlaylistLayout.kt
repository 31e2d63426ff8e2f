/*
 * Shows the player's playlist as a horizontal list and holds the auto-next, sequence and shuffle
 * toggles that set playback order. The init block inflates the layout and wires the toggles, whose
 * listeners reach the view model through uiContext and do nothing while it is null. bind
 * subscribes to metadata, playlistVisible and fullMode and adds each subscription to
 * subscriptions, which the list adapter also receives. Every shuffle or sequence change ends in
 * updateRepeatIcon, which publishes the matching icon resource on playlistIconRes.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.RelativeLayout
import androidx.annotation.CallSuper
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.layout_playlist.view.*
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.adapter.PlayerMovListAdapter
import tv.renlera.fxconverter.manager.SettingsManager
import tv.renlera.fxconverter.model.VideoMetadata
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.util.microsToSeconds
import tv.renlera.fxconverter.util.setVisibilityAnimated
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.RepeatMode
import tv.renlera.fxconverter.view.UiContextAware

/**
 * Horizontal playlist panel. Tapping its own background asks the view model to hide it by emitting
 * false on playlistVisible.
 */
class PlaylistLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), UiContextAware {
    /**
     * While null, every listener wired in init reaches the view model only through safe calls, so
     * toggles and taps have no effect on playback.
     */
    override var uiContext: FxPlayerViewModel? = null
    @CallSuper
    override fun unbind() {
        super.unbind()
    }


    /**
     * Collects the subscriptions made in bind and is also handed to each PlayerMovListAdapter
     * created there.
     */
    override val subscriptions: CompositeSubscription = CompositeSubscription()

    /**
     * Re-read on each access, so it follows whichever view model uiContext holds at that moment
     * and is null while uiContext is null.
     */
    private val player get() = uiContext?.fxPlayer

    init {
        // Attaches layout_playlist to this view; list, shuffle, auto and sequence used below are
        // its child views, so inflation must come before they are configured.
        LayoutInflater.from(context).inflate(R.layout.layout_playlist, this, true)

        list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        list.itemAnimator = DefaultItemAnimator()

        setOnClickListener {
            uiContext?.playlistVisible?.onNext(false)
        }

        // Does nothing until bind has set a PlayerMovListAdapter and uiContext is present.
        shuffle.setOnCheckedChangeListener { _: CompoundButton, isShuffle: Boolean ->
            (list.adapter as? PlayerMovListAdapter)?.let { adapter ->
                player?.let { player ->
                    if (isShuffle) {
                        // Shuffle on shuffles the playlist before the list is read and shown.
                        // Shuffle off restores its order and reassigns the list directly.
                        player.shufflePlaylist()
                        adapter.updateItems(player.metadataList)
                        list.scrollToPosition(0)
                    } else {
                        player.restorePlaylistOrder()
                        adapter.items = player.metadataList
                    }
                    updateRepeatIcon()
                }
            }
        }

        // The saved auto-next value is applied before its listener is attached, so this assignment
        // does not write the setting back; when it is off, sequence and shuffle start disabled.
        auto.isChecked = SettingsManager.getInstance().getBoolean(context.getString(R.string.setting_auto_next))
        if (!auto.isChecked) {
            sequence.isEnabled = false
            shuffle.isEnabled = false
        }
        auto.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            SettingsManager.getInstance().set(context.getString(R.string.setting_auto_next), isChecked)
            if (auto.isChecked) {
                sequence.isEnabled = true
                shuffle.isEnabled = true
            } else {
                // Unchecking first fires the sequence and shuffle listeners if they were checked,
                // so loopType gets NONE, the playlist order is restored and the icon is updated
                // before both toggles are disabled.
                sequence.isChecked = false
                shuffle.isChecked = false
                sequence.isEnabled = false
                shuffle.isEnabled = false
            }
        }

        // Maps the toggle onto loopType: checked emits RepeatMode.ALL, unchecked emits
        // RepeatMode.NONE.
        sequence.setOnCheckedChangeListener { _, isSequence ->
            uiContext?.loopType?.onNext(
                if (isSequence) RepeatMode.ALL else RepeatMode.NONE
            )
            updateRepeatIcon()
        }
    }

    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)
        // The adapter is rebuilt only when none exists yet or the emitted item is not among its
        // items; otherwise the existing adapter just marks the new item as playing.
        uiContext.metadata
            .subscribe { meta ->
                if (list.adapter == null || (list.adapter as PlayerMovListAdapter).items.contains(meta).not()) {
                    list.adapter = PlayerMovListAdapter(
                        uiContext.fxPlayer.metadata,
                        uiContext.fxPlayer.metadataList, subscriptions,
                        View.OnClickListener { v ->
                            val item = v.tag as VideoMetadata
                            // A tap acts only when the item's path differs from the playing one,
                            // ignoring case, or the item is fully played; tapping the playing,
                            // unfinished item does nothing.
                            if (uiContext.fxPlayer.metadata._fullPath.equals(item._fullPath, true).not()
                                || item._playedPercent >= 100
                            ) {
                                with(uiContext.fxPlayer.metadata) {
                                    // A finished item restarts from zero, and the current
                                    // metadata's progress is reset as well.
                                    if (item._playedPercent >= 100) {
                                        item._playedPercent = 0
                                        item._playedTimeSec = 0
                                        _playedPercent = 0
                                        _playedTimeSec = 0
                                    } else {
                                        // Otherwise the current video's progress is saved before
                                        // switching, e.g. 90 s into a 360 s effective duration
                                        // gives 100 * 90 / 360 = 25 percent, and its row is
                                        // refreshed.
                                        _playedTimeSec = uiContext.fxPlayer.currentPosition.microsToSeconds().toLong()
                                        _playedPercent = (100f * _playedTimeSec / uiContext.fxPlayer.effectiveDuration.microsToSeconds()).toInt()
                                        (list.adapter as PlayerMovListAdapter).updateItem(this, false)
                                    }
                                    // Emitted after the progress updates, so the request goes out
                                    // with the metadata already adjusted.
                                    uiContext.playRequests.onNext(item)
                                }
                            }
                        }
                    )
                }
                (list.adapter as PlayerMovListAdapter).setPlayingVideo(meta)
            }
            .addTo(subscriptions)

        // The panel is shown only when true arrives while fullMode is true, which also emits on
        // closeAdClicks; any other case animates it to GONE with the same 300 argument.
        uiContext.playlistVisible
            .subscribe { isShow ->
                if (isShow && uiContext.fullMode.value) {
                    uiContext.closeAdClicks.onNext(Unit)
                    this.setVisibilityAnimated(View.VISIBLE, 300)
                } else {
                    this.setVisibilityAnimated(View.GONE, 300)
                }
            }
            .addTo(subscriptions)

        // A false fullMode forces the panel gone. A true value keeps the current visibility and never
        // shows the panel by itself.
        uiContext.fullMode
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { isFullMode ->
                visibility = if (isFullMode) visibility else View.GONE
            }
            .addTo(subscriptions)
    }

    // Publishes the playlist icon matching the sequence/shuffle state.
    private fun updateRepeatIcon() {
        // Both checked takes priority over either one alone; neither checked gives the plain list
        // icon.
        if (sequence.isChecked && shuffle.isChecked) {
            uiContext?.playlistIconRes?.onNext(R.drawable.selector_player_list_both)
        } else
            if (sequence.isChecked) {
                uiContext?.playlistIconRes?.onNext(R.drawable.selector_player_list_only_sequence)
            } else
                if (shuffle.isChecked) {
                    uiContext?.playlistIconRes?.onNext(R.drawable.selector_player_list_only_shuffle)
                } else {
                    uiContext?.playlistIconRes?.onNext(R.drawable.selector_player_list)
                }
    }
}
