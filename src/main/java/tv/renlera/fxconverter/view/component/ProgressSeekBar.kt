/*
 * A seek bar that shows playback position from the view model's progress stream and turns both
 * drags on the bar and vertical seek swipes into player seeks. A drag runs onStartTrackingTouch,
 * then onProgressChanged for each move, then onStopTrackingTouch. That final step either commits
 * the position with a synced seek or, when playback has completed, restarts it from zero. Gesture
 * events share the same state: the seeking flag and seekStartSec. They step the bar one second at
 * a time and end through the same stop path. Nothing reacts until bind attaches the listener and
 * subscriptions, and unbind detaches the listener.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.manager.PlaybackController
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.util.microsToSeconds
import tv.renlera.fxconverter.util.millisToSeconds
import tv.renlera.fxconverter.util.secondsToMicros
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.GestureController
import tv.renlera.fxconverter.view.Toggle
import tv.renlera.fxconverter.view.UiContextAware

class ProgressSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatSeekBar(context, attrs, defStyleAttr)
    , UiContextAware
    , SeekBar.OnSeekBarChangeListener {

    override var uiContext: FxPlayerViewModel? = null

    // Only gesture seeks set this; bar drags leave it false, so their offsets come from the
    // fromUser branch instead.
    private var seeking = false
    // -1 means no seek is in progress. Setting it back to -1 also emits seekOffset(false to 0)
    // so observers can hide the seek indicator.
    private var seekStartSec = -1
    private fun setSeekingStartTimeSec(time: Int) {
        seekStartSec = time
        if (time == -1) uiContext?.seekOffset?.onNext(false to 0)
    }

    private val player
        get() = uiContext?.fxPlayer

    override val subscriptions: CompositeSubscription = CompositeSubscription()

    init {
        progressDrawable = ContextCompat.getDrawable(context, R.drawable.seekbar_cast_custom)
        thumb = ContextCompat.getDrawable(context, R.drawable.seekbar_thumb)
    }

    // Time is the bar progress in seconds. Drag moves seek the player but are not synced.
    // Programmatic writes arrive with fromUser false and publish only the position, plus an offset
    // while a gesture seek is active. Example: a drag started at 30 and now at 45 emits true to
    // 15.
    override fun onProgressChanged(seekBar: SeekBar?, time: Int, fromUser: Boolean) {
        if (fromUser) {
            player?.seekAsync(time.secondsToMicros())
            uiContext?.playClicks?.onNext(Unit)
        }

        uiContext?.position?.onNext(time)
        if (fromUser || seeking) uiContext?.seekOffset?.onNext(true to time - seekStartSec)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        setSeekingStartTimeSec(seekBar.progress)
    }

    // The framework calls this when a drag ends, and the gesture handler calls it when a seek
    // swipe ends. Either way, the offset is cleared first.
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        setSeekingStartTimeSec(-1)

        val player = player ?: return
        // A completed player is not seeked. Instead its metadata is reset to zero and sent as a
        // new play request, so playback restarts from the beginning.
        if (player.state != PlaybackController.PlayerState.COMPLETE) {
            player.seekAndSync(progress.secondsToMicros())
        } else {
            val metadata = player.metadata
            metadata._playedPercent = 0
            metadata._playedTimeSec = 0
            uiContext?.playRequests?.onNext(metadata)
        }
    }

    override fun unbind() {
        Logger.logDebug("ProgressSeekBar", "unbind")
        // Clearing the listener stops the framework from calling the three tracking callbacks once
        // the view model is detached.
        setOnSeekBarChangeListener(null)
        super.unbind()
    }

    override fun bind(viewModel: FxPlayerViewModel) {
        super.bind(viewModel)
        Logger.logDebug("ProgressSeekBar", "bind")
        // The listener is attached only here, so drags do nothing before bind.
        setOnSeekBarChangeListener(this)

        viewModel.progress
            .subscribe { progress ->
                val player = viewModel.fxPlayer
                val total = progress.totalMs.millisToSeconds()
                val current = progress.currentMs.millisToSeconds()

                if (player.isLiveStream) {
                    // With max 0 the bar has no range, and the current position is never written
                    // for a live stream.
                    max = 0 // for live stream
                } else {
                    max = total
                    // The bar is only written when the second has changed, and never while
                    // seeking.
                    if (this.progress != current && !player.isSeeking) this.progress = current
                }
            }
            .addTo(subscriptions)

        // Writing progress here re-enters onProgressChanged with fromUser false, which publishes
        // the position and, during a gesture seek, the offset.
        viewModel.seekTo
            .subscribe { sec ->
                progress = sec
            }
            .addTo(subscriptions)

        // Any non-seek gesture, or any gesture while zoomed, ends an active gesture seek and
        // resets the state.
        viewModel.gestureEvents
            .subscribe { (mode, direction, startTime) ->
                if (mode != GestureController.GestureMode.SEEK || viewModel.isZoomed()) {
                    // The lift that ends a seek swipe ends it as the bar's own drag does.
                    if (seeking) onStopTrackingTouch(this)
                    seeking = false
                    setSeekingStartTimeSec(-1)
                    return@subscribe
                }

                // A gesture seek cannot go past the effective duration. If it is under a second, the
                // event is ignored.
                val maxSec = viewModel.fxPlayer.effectiveDuration.microsToSeconds()
                if (maxSec <= 0) return@subscribe

                // The start second is taken from each event, so the offset is always measured from
                // where the swipe began.
                setSeekingStartTimeSec(startTime)
                seeking = true
                viewModel.controllerToggles.onNext(Toggle(Toggle.Visibility.GONE, 0L))

                // Each event moves one second, clamped to [0, maxSec - 1]. With a 60 s duration and
                // progress at 59, UP stays at 59.
                val current = (if (direction == GestureController.SwipeDirection.UP) progress + 1 else progress - 1).coerceIn(0, maxSec - 1)
                // This write triggers onProgressChanged, which emits the offset. Example: a swipe
                // starting at 30 followed by three UP events gives progress 33 and offset 3.
                progress = current
                // These seeks are asynchronous. The synced seek happens only when the swipe ends
                // through onStopTrackingTouch.
                viewModel.fxPlayer.seekAsync(current.secondsToMicros())
            }
            .addTo(subscriptions)
    }

    companion object
}
