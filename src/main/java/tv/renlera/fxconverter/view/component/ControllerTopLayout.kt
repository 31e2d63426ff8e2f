/*
 * Inflates the top controller layout into itself. Its bind adds nothing beyond the UiContextAware
 * default, so no subscription is ever added to subscriptions here.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.annotation.CallSuper
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class ControllerTopLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions: CompositeSubscription = CompositeSubscription()

    init {
        // Passing true attaches the inflated views as children of this layout during construction.
        LayoutInflater.from(context).inflate(R.layout.layout_controller_top, this, true)
    }

    @CallSuper
    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)
    }
}
