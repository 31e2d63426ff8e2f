/*
 * Applies the player's swipe gestures in full mode: playback speed, window brightness,
 * music-stream volume and zoom with translation. It shows each result in the inflated centerText
 * label and the two seek bars. Every effect comes from streams on the bound FxPlayerViewModel, so
 * nothing happens until bind runs, and each subscription is added to one CompositeSubscription. A
 * decoder-error flag, cleared on each video change, blocks speed swipes and sends volume swipes to
 * the view model's adClicks stream instead. Entering full mode restores the saved brightness, and
 * leaving it hands brightness back to the system.
 */
package tv.renlera.fxconverter.view.component

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.layout_gesture_consume.view.*
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.Prefs
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.GestureController
import tv.renlera.fxconverter.view.Toggle
import tv.renlera.fxconverter.view.UiContextAware

class GestureConsumeLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), UiContextAware {

    override var uiContext: FxPlayerViewModel? = null

    override val subscriptions: CompositeSubscription = CompositeSubscription()

    /**
     * Set by onAudioDecoderError and cleared by videoChanged, so one failed video does not block
     * speed and volume swipes on the next one.
     */
    private var audioDecoderFailed: Boolean = false

    init {
        // Attaching to this layout (attachToRoot true) makes centerText, brightSeekBar and
        // volumeSeekBar children of this view, which the gesture handlers below reach through
        // synthetic properties.
        LayoutInflater.from(context).inflate(R.layout.layout_gesture_consume, this, true)
    }

    @SuppressLint("SetTextI18n")
    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)
        uiContext.videoChanged
                .subscribe {
                    audioDecoderFailed = false
                }
                .addTo(subscriptions)

        uiContext.onAudioDecoderError
                .subscribe {
                    audioDecoderFailed = true
                }
                .addTo(subscriptions)

        // Window attributes only take effect when assigned back to window.attributes. A
        // screenBrightness of -1 means the window follows the system brightness, while the stored
        // Prefs value (default 0.5) overrides it in full mode. Any exception from the window is
        // swallowed, and a non-Activity context skips this entirely.
        uiContext.fullMode
                .subscribe {
                    (context as? Activity)?.let { activity ->
                        try {
                            if (it) {
                                with(activity.window.attributes) {
                                    screenBrightness = Prefs.getFloat(Prefs.bright, 0.5f)
                                    activity.window.attributes = this
                                }
                            } else {
                                with(activity.window.attributes) {
                                    screenBrightness = -1f
                                    activity.window.attributes = this
                                }
                            }
                        } catch (e: Exception) {

                        }
                    }
                }
            .addTo(subscriptions)

        // Gestures outside full mode are dropped here, so none of the branches below runs in the
        // normal view.
        uiContext.gestureEvents
                .subscribe { gesture ->
                    if (uiContext.fullMode.value.not()) return@subscribe
                    when (gesture.type) {
                        GestureController.GestureMode.SPEED -> {
                            if (uiContext.isZoomed()) {
                                return@subscribe
                            }

                            // A failed audio decoder also freezes speed changes.
                            if (audioDecoderFailed) return@subscribe

                            val player = uiContext.fxPlayer
                            // Each swipe step moves speed by 0.05, for example 1.00 UP gives 1.05
                            // and DOWN gives 0.95. No bound is applied here.
                            val rate = if (gesture.direction == GestureController.SwipeDirection.UP) {
                                player.speed + 0.05f
                            } else {
                                player.speed - 0.05f
                            }

                            // Rounding to two decimals removes float drift from repeated 0.05
                            // steps, so 1.0499999 becomes 1.05.
                            val roundedRate = (rate * 100.0f).roundToInt() / 100.0f
                            player.playbackSpeed = roundedRate

                            centerText.visibility = View.VISIBLE
                            centerText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_speed, 0, 0, 0)
                            // The label reads player.speed back after the assignment, so it shows
                            // the value the player holds rather than the requested rate.
                            centerText.text = String.format("%.2fx", player.speed)
                        }
                        GestureController.GestureMode.BRIGHT -> {
                            if (uiContext.isZoomed()) {
                                return@subscribe
                            }

                            (context as? Activity)?.let { activity ->
                                uiContext.controllerToggles.onNext(Toggle(Toggle.Visibility.GONE, 0L))
                                // Brightness moves in steps of 0.1 and is then assigned back to
                                // the window, so the change takes effect.
                                with(activity.window.attributes) {
                                    if (gesture.direction == GestureController.SwipeDirection.UP) {
                                        screenBrightness += 0.1f
                                    } else if (gesture.direction == GestureController.SwipeDirection.DOWN) {
                                        screenBrightness -= 0.1f
                                    }

                                    // Anything below 0.1 snaps to 0, so a DOWN from 0.15 gives 0.0
                                    // rather than 0.05, and 0.95 UP gives 1.05, which is clamped
                                    // to 1.0.
                                    if (screenBrightness < 0.1f) {
                                        screenBrightness = 0.0f
                                    } else if (screenBrightness > 1.0f) {
                                        screenBrightness = 1.0f
                                    }
                                    activity.window.attributes = this
                                    // Persisting the value lets the next full-mode entry restore
                                    // it.
                                    Prefs.putFloat(Prefs.bright, this.screenBrightness)
                                }


                                if (brightSeekBar.visibility != View.VISIBLE) {
                                    brightSeekBar.visibility = View.VISIBLE

                                }
                                // The seek bar uses ten steps, and toInt truncates, so a
                                // brightness of 0.75 shows as progress 7.
                                val p = (activity.window.attributes.screenBrightness * 10).toInt()

                                brightSeekBar.max = 10
                                brightSeekBar.progress = p
                                centerText.visibility = View.VISIBLE
                                centerText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.player_light, 0, 0, 0)
                                if (p == 0) {
                                    centerText.text = "0%"
                                } else if (p == brightSeekBar.max) {
                                    centerText.text = "100%"
                                } else {
                                    // For example p = 3 gives 3 / 10 * 100 = 30%.
                                    centerText.text = "${(p.toFloat() / brightSeekBar.max * 100.0f).toInt()}%"
                                }
                            }
                        }
                        GestureController.GestureMode.VOLUME -> {
                            if (uiContext.isZoomed()) {
                                return@subscribe
                            }

                            // While the decoder is failed, a volume swipe emits a VISIBLE toggle
                            // on adClicks and leaves the volume unchanged.
                            if (audioDecoderFailed) {
                                uiContext.adClicks.onNext(Toggle(Toggle.Visibility.VISIBLE))
                                return@subscribe
                            }
                            (context as? Activity)?.let { activity ->
                                try {
                                    // The service name "audio" is the value of
                                    // Context.AUDIO_SERVICE. A flags value of 0 adjusts the music
                                    // stream without showing the system volume UI.
                                    with(activity.getSystemService("audio") as AudioManager) {
                                        adjustStreamVolume(AudioManager.STREAM_MUSIC, if (gesture.direction == GestureController.SwipeDirection.UP) {
                                            AudioManager.ADJUST_RAISE
                                        } else {
                                            AudioManager.ADJUST_LOWER
                                        }, 0)

                                        if (volumeSeekBar.visibility != View.VISIBLE) {
                                            volumeSeekBar.visibility = View.VISIBLE
                                        }
                                        // The volume is read back after the adjustment, because
                                        // the system decides the step size and clamps the stream
                                        // at its limits.
                                        val currentVolume = getStreamVolume(AudioManager.STREAM_MUSIC)

                                        volumeSeekBar.max = getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                        volumeSeekBar.progress = currentVolume
                                        centerText.visibility = View.VISIBLE
                                        if (currentVolume == 0) {
                                            centerText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.player_sound_mute, 0, 0, 0)
                                        } else {
                                            centerText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.player_sound_max, 0, 0, 0)
                                        }
                                        if (currentVolume == 0) {
                                            centerText.text = "0%"
                                        } else if (currentVolume == volumeSeekBar.max) {
                                            centerText.text = "100%"
                                        } else {
                                            // The percentage is relative to the device's stream
                                            // maximum. For example, 7 of 15 gives 46%.
                                            centerText.text = "${(currentVolume.toFloat() / volumeSeekBar.max * 100.0f).toInt()}%"
                                        }
                                    }
                                } catch(e: SecurityException) { }
                            }


                        }
                        // Zoom moves in 0.02 steps between 1.0 and 5.0. Zooming out also shrinks
                        // the translation toward the centre, so the picture is centred again by
                        // the time zoom reaches 1.0.
                        GestureController.GestureMode.ZOOM -> {
                            val (transX, transY) = uiContext.translate.value.position
                            var x = transX
                            var y = transY
                            var z = uiContext.zoom.value
                            if (gesture.direction == GestureController.SwipeDirection.UP) {
                                z += 0.02f
                            } else if (gesture.direction == GestureController.SwipeDirection.DOWN) {
                                if (z - 1.0f > 0) {
                                    // avg is the number of 0.02 steps left before zoom reaches
                                    // 1.0. Removing 1/avg of the translation per step brings it to
                                    // 0 at the same time. For example, z = 1.1 and transX = 50
                                    // give avg 5 and x = 40.
                                    val avg = (z - 1.0f) / 0.02f

                                    x = if (transX == 0F) 0F else transX - transX / avg
                                    y = if (transY == 0F) 0F else transY - transY / avg
                                } else {
                                    x = 0F
                                    y = 0F
                                }

                                z -= 0.02f
                            }
                            if (z < 1.0f) {
                                z = 1.0f
                            } else if (z > 5.0f) {
                                z = 5.0f
                            }

                            // Zoom only equals 1.0 here after the clamp or an exact step. In that
                            // case resetZoom is called instead of publishing zoom and translate.
                            if (z == 1.0f) {
                                uiContext.resetZoom()
                            } else {
                                uiContext.zoom.onNext(z)
                                uiContext.translate.onNext(uiContext.translate.value.copy(position = Pair(x, y)))
                            }

                            centerText.visibility = View.VISIBLE
                            centerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                            // For example, a zoom of 1.5 is shown as 150%, with no icon.
                            centerText.text = "${(z * 100).toInt()}%"
                        }
                        else -> {
                            // Any other mode hides all three feedback views.
                            brightSeekBar.visibility = View.GONE
                            volumeSeekBar.visibility = View.GONE
                            centerText.visibility = View.GONE
                        }
                    }
                }
                .addTo(subscriptions)

    }

    companion object
}
