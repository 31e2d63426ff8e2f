/*
 * Toggles playback on tap according to the player's state and keeps its icon in step with both
 * playback state and speed. Each tap first emits playClicks, then pauses, resumes, or after
 * completion resets progress and requests the current item again through playRequests. A long tap
 * resets a non-1.0 speed to 1.0, or shows the decode mode when speed is already 1.0. While bound,
 * state and speed changes each redraw the icon, reading the other value from fxPlayer.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.MyApplication
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.manager.PlaybackController
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class PlayButton : AppCompatImageView, UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions = CompositeSubscription()

    companion object {}

    constructor(ctx: Context): this(ctx, null)
    constructor(ctx: Context, attrs: AttributeSet?): this(ctx, attrs, 0)
    constructor(ctx: Context, attrs: AttributeSet?, defStyle: Int): super(ctx, attrs, defStyle){
        setOnClickListener {
            uiContext?.playClicks?.onNext(Unit)
            with (uiContext?.fxPlayer ?: return@setOnClickListener) {
                when(state){
                    PlaybackController.PlayerState.PLAY -> {
                        pause()
                        // Pausing from PLAY also emits pauseClicks.
                        uiContext?.pauseClicks?.onNext(Unit)
                    }
                    PlaybackController.PlayerState.PAUSE -> play()
                    // A completed item is not resumed with play(); its progress is zeroed and it
                    // is requested again, so playback restarts from the beginning.
                    PlaybackController.PlayerState.COMPLETE -> {
                        metadata.run {
                            _playedPercent = 0
                            _playedTimeSec = 0
                            uiContext?.playRequests?.onNext(this)
                        }
                    }
                    else -> play()
                }
            }
        }
        setOnLongClickListener {
            uiContext?.fxPlayer?.run {
                if (speed != 1.0f) playbackSpeed = 1.0f
                else MyApplication.getInstance().showToast(decodeMode.toString())
            }
            // Returning true consumes the long tap, so the click listener does not also run.
            true
        }
    }

    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)
        Logger.logDebug("PlayButton", "bind")
        // The icon uses the speed at the time of the state change; e.g. speed 2.0 and state PLAY
        // give selector_player_pause_speed.
        uiContext.playbackState.subscribe { playButtonState ->
            if(uiContext.fxPlayer.speed == 1.0f) {
                setImageResource(getPlayIcon(playButtonState))
            }
            else {
                setImageResource(getSpeedIcon(playButtonState))
            }
        } addTo subscriptions
        uiContext.playbackSpeed.subscribe{
            val playState = uiContext.fxPlayer.state
            if(it == 1.0f) {
                setImageResource(getPlayIcon(playState))
            }
            else{
                setImageResource(getSpeedIcon(playState))
            }
        } addTo subscriptions
    }

    private fun getPlayIcon(playButtonState: PlaybackController.PlayerState) = when(playButtonState) {
        PlaybackController.PlayerState.PLAY -> R.drawable.selector_player_pause
        PlaybackController.PlayerState.COMPLETE -> R.drawable.play_ico_refresh
        else -> R.drawable.selector_player_play
    }

    /**
     * Has no COMPLETE case, so a completed item at a non-1.0 speed shows the play speed icon
     * rather than the refresh icon.
     */
    private fun getSpeedIcon(playButtonState: PlaybackController.PlayerState) = when(playButtonState) {
        PlaybackController.PlayerState.PLAY -> R.drawable.selector_player_pause_speed
        else -> R.drawable.selector_player_play_speed
    }


}
