package tv.renlera.fxconverter.view

import androidx.annotation.CallSuper
import rx.subscriptions.CompositeSubscription

/**
 * Views bound to a FxPlayerViewModel. Implementations keep their Rx subscriptions here so unbind
 * can drop them.
 */
interface UiContextAware {
    val subscriptions: CompositeSubscription

    fun setUiContext(uiContext: FxPlayerViewModel?)

    @CallSuper
    fun bind(uiContext: FxPlayerViewModel) {
        setUiContext(uiContext)
    }

    @CallSuper
    fun unbind() {
        // clear() unsubscribes everything but leaves the composite usable for a later bind, unlike
        // unsubscribe().
        subscriptions.clear()
        setUiContext(null)
    }
}
