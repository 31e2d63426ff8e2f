/*
 * A text view that starts at a formatted zero and, once bound, shows the position as a duration.
 * For live streams, progress events also write currentMs, so both streams can set the text and the
 * later event wins.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.util.FormatUtils
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.util.secondsToMillis
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class CurrentTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr), UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions: CompositeSubscription = CompositeSubscription()

    init {
        text = FormatUtils.formatDuration(0)
    }

    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)

        Logger.logDebug("CurrentTextView", "bind")

        uiContext.position.subscribe {
            // position is converted with secondsToMillis before formatting, while the live-stream
            // path below formats currentMs as it is.
            text = FormatUtils.formatDuration(it.secondsToMillis())
        }.addTo(subscriptions)
        uiContext.progress.subscribe {
            // The live check is read from fxPlayer on every progress event, so for content that is
            // not live, only the position stream sets the text.
            if (uiContext.fxPlayer.isLiveStream) {
                text = FormatUtils.formatDuration(it.currentMs)
            }
        }.addTo(subscriptions)
    }
}
