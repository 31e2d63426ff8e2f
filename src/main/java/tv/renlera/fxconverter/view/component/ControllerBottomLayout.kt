/*
 * Inflates the bottom controller layout and, once bound, shows the playback speed in speedTextView
 * only when it differs from normal speed. The speed subscription is added to subscriptions.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class ControllerBottomLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions: CompositeSubscription = CompositeSubscription()

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_controller_bottom, this, true)
    }

    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)

        uiContext.playbackSpeed.subscribe {
            // Only exactly 1f hides the label. INVISIBLE keeps its space in the layout, and any
            // other value, even 0.999f, shows it.
            if (it == 1f) {
                findViewById<TextView>(R.id.speedTextView).visibility = View.INVISIBLE
            } else {
                with(findViewById<TextView>(R.id.speedTextView)) {
                    visibility = View.VISIBLE
                    // String.format uses the default locale and two decimals, so 1.5f becomes
                    // "1.50x", or "1,50x" in locales with a decimal comma.
                    text = String.format("%.2fx", it)
                }
            }
        }.addTo(subscriptions)
    }
}
