package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.annotation.CallSuper
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

/**
 * Visible only while fullMode is false and hidden once it turns true, the opposite of the playlist
 * panel.
 */
class PreviewOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)
        // The view is updated on whichever thread emits fullMode, since no observeOn is applied.
        uiContext.fullMode.subscribe { isFullMode ->
            visibility = if (isFullMode) View.GONE else View.VISIBLE
        }.addTo(subscriptions)
    }

    @CallSuper
    override fun unbind() {
        super.unbind()
    }


    override val subscriptions: CompositeSubscription = CompositeSubscription()

    private val player get() = uiContext?.fxPlayer

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_player_overlay_preview, this, true)
    }
}
