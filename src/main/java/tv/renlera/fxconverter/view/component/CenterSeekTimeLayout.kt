/*
 * Shows the playback position, a seek offset and a seek bar, all driven by three streams of the
 * FxPlayerViewModel passed to bind. Each subscription is added to subscriptions. The position and
 * progress streams update the text and the seek bar, while seekOffset switches the whole layout's
 * visibility. Showing the layout goes through the overridden setVisibility, which hides the seek
 * bar group whenever controllerShown holds true.
 */
package tv.renlera.fxconverter.view.component

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.math.abs
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.util.FormatUtils
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.util.millisToSeconds
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class CenterSeekTimeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions: CompositeSubscription = CompositeSubscription()

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_center_seek_time, this, true)
    }

    @SuppressLint("SetTextI18n")
    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)

        uiContext.position.subscribe {
            // position is scaled by 1000 before formatting, so a value of 75 is formatted as
            // 75000.
            findViewById<TextView>(R.id.currentView).text = FormatUtils.formatDuration((it * 1000).toLong())
        }.addTo(subscriptions)
        uiContext.seekOffset.subscribe {
            val (show, offset) = it
            if (show) {
                // Assigning visibility runs the override below, so the seek bar group is checked
                // against controllerShown again each time the offset is shown.
                visibility = View.VISIBLE
                // A zero offset gets a fixed text with no sign.
                if (offset == 0) {
                    findViewById<TextView>(R.id.offsetView).text = "[00:00]"
                } else {
                    // For an offset of -15 the sign is "-" and abs(-15 * 1000) gives 15000, so the
                    // text is "[-", then the formatted 15000, then "]".
                    val sign = if (offset > 0) "+" else "-"
                    findViewById<TextView>(R.id.offsetView).text =
                            "[$sign${FormatUtils.formatDuration(abs(offset * 1000).toLong())}]"
                }
            } else {
                visibility = View.GONE
            }
        }.addTo(subscriptions)
        uiContext.progress.subscribe {
            val player = uiContext.fxPlayer
            val total = it.totalMs.millisToSeconds()
            val current = it.currentMs.millisToSeconds()
            // For a live stream the seek bar max is set to 0 and its progress is never written.
            if (player.isLiveStream) {
                findViewById<SeekBar>(R.id.seekBar).max = 0
            } else {
                findViewById<SeekBar>(R.id.seekBar).max = total
                // Progress is only written when it differs, and never while seeking.
                if (findViewById<SeekBar>(R.id.seekBar).progress != current &&
                    !player.isSeeking) {
                    findViewById<SeekBar>(R.id.seekBar).progress = current
                }
            }
        }.addTo(subscriptions)
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)

        // Before bind, uiContext is null, so the comparison is false and the group stays visible.
        if (visibility == View.VISIBLE) {
            // Each time this layout is shown, the seek bar group is hidden if controllerShown is true.
            findViewById<LinearLayout>(R.id.groupSeekBar).visibility =
                    if (uiContext?.controllerShown?.value == true) View.GONE else View.VISIBLE
        }
    }
}
