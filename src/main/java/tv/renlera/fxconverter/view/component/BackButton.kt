/*
 * Back control for the player overlay. It keeps a reference to the bound view model and only acts
 * while that reference is non-null. It adds nothing to its own subscriptions, so bind and unbind
 * only forward to the UiContextAware defaults.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.CallSuper
import androidx.appcompat.widget.AppCompatImageView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

/**
 * Image button whose tap emits false on fullMode; the ad overlay hides its ad on that value.
 */
class BackButton @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attributeSet, defStyleAttr), UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions = CompositeSubscription()

    init {
        setOnClickListener {
            // Before a view model is set, the safe call turns a tap into a no-op.
            uiContext?.fullMode?.onNext(false)
        }
    }

    @CallSuper
    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)
    }

    @CallSuper
    override fun unbind() {
        super.unbind()
    }
}
