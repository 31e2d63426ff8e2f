/*
 * Image view that joins the UiContextAware binding cycle but adds no behaviour of its own. It sets
 * no click listener and subscribes to nothing, and bind and unbind only forward to the interface
 * defaults.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.CallSuper
import androidx.appcompat.widget.AppCompatImageView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class CastButton @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attributeSet, defStyleAttr), UiContextAware {
    /**
     * Stored through the interface; no code in this class reads it.
     */
    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions = CompositeSubscription()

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
