/*
 * RelativeLayout that inflates the cast overlay layout as its own children and starts hidden. It
 * takes part in UiContextAware binding without subscribing to anything. Nothing in this class
 * changes its visibility afterwards.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.annotation.CallSuper
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class CastControlLayout @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attributeSet, defStyleAttr), UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions = CompositeSubscription()

    init {
        // Visibility is set to GONE before inflation, so the view starts hidden.
        visibility = View.GONE
        // With attachToRoot true, the inflated views become direct children of this layout, with
        // no extra wrapper.
        LayoutInflater.from(context).inflate(R.layout.layout_player_overlay_cast, this, true)
    }

    @CallSuper
    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)
    }

    @CallSuper
    override fun unbind() {
        super.unbind()
    }

    companion object
}
