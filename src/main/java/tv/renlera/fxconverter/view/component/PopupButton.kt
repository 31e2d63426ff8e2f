/*
 * An image view that joins the UiContextAware bind and unbind cycle but adds no behavior of its
 * own: bind and unbind only call the interface defaults.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.CallSuper
import androidx.appcompat.widget.AppCompatImageView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class PopupButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr), UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    @CallSuper
    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)
    }

    @CallSuper
    override fun unbind() {
        super.unbind()
    }


    /**
     * Stays empty, since this class subscribes to nothing.
     */
    override val subscriptions: CompositeSubscription = CompositeSubscription()
}
