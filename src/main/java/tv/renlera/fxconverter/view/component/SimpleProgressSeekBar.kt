/*
 * A read-only progress bar that mirrors playback position from the view model's progress stream.
 * It has no thumb, and it swallows every touch so the user cannot seek. It applies the same
 * progress and seekTo handling as the interactive seek bar, but has no tracking callbacks or
 * gesture handling. Updates begin only after bind subscribes it.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.util.millisToSeconds
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class SimpleProgressSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatSeekBar(context, attrs, defStyleAttr)
    , UiContextAware {

    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions = CompositeSubscription()

    private val player
        get() = uiContext?.fxPlayer

    init {
        progressDrawable = ContextCompat.getDrawable(context, R.drawable.seekbar_simple_custom)
        thumb = null // don't draw thumb
        // Returning true consumes every touch, so the seek bar's own drag handling never runs.
        setOnTouchListener { _, _ -> true } // don't allow user seek
    }

    override fun bind(viewModel: FxPlayerViewModel) {
        super.bind(viewModel)
        Logger.logDebug("SimpleProgessSeekBar", "bind")

        viewModel.progress
            .subscribe { progress ->
                val player = viewModel.fxPlayer
                val total = progress.totalMs.millisToSeconds()
                val current = progress.currentMs.millisToSeconds()

                if (player.isLiveStream) {
                    // With max 0 the bar has no range, and the position is never written for a
                    // live stream.
                    max = 0 // for live stream
                } else {
                    max = total
                    // The bar is only written when the second has changed, and never while
                    // seeking.
                    if (this.progress != current && !player.isSeeking) this.progress = current
                }
            }
            .addTo(subscriptions)

        // seekTo sets the position directly, even while seeking.
        viewModel.seekTo
            .subscribe { sec ->
                progress = sec
            }
            .addTo(subscriptions)
    }

    /**
     * No listener is attached here, so unbinding only logs before handing off to the shared
     * unbind.
     */
    override fun unbind() {
        Logger.logDebug("SimpleProgessSeekBar", "unbind")
        super.unbind()
    }

    companion object
}
