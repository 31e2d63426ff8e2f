/*
 * An image button that switches rendering between normal and horizontally mirrored by pushing a
 * new mode onto the view model's renderMode. The click handler reads the current mode and flips
 * it. The icon is set only by the bind subscription, so it follows renderMode whether the change
 * came from this button or elsewhere.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware
import tv.renlera.medialibrary.FFSurfaceView

class ReverseButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr), UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions = CompositeSubscription()

    init {
        setOnClickListener {
            uiContext?.playClicks?.onNext(Unit)
            // When renderMode holds no value, the click only emits the play click and leaves the
            // mode as it is.
            uiContext?.renderMode
                ?.value
                ?.let {
                    // Any mode other than NORMAL, not just MIRROR_H, switches back to NORMAL.
                    val mode = if (it == FFSurfaceView.RenderMode.NORMAL) FFSurfaceView.RenderMode.MIRROR_H else FFSurfaceView.RenderMode.NORMAL
                    uiContext?.renderMode?.onNext(mode)
                }
        }
    }

    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)

        uiContext.renderMode.subscribe {
            // Every non-NORMAL mode shows the left-right icon.
            if (it == FFSurfaceView.RenderMode.NORMAL)
                setImageResource(R.drawable.selector_player_reverse_off)
            else
                setImageResource(R.drawable.selector_player_reverse_left_right)
        }.addTo(subscriptions)
    }
}
