/*
 * Ties a view to one FxPlayerViewModel. bind stores the model, and unbind clears every
 * subscription and drops the model. Overrides must call super.
 */
package tv.renlera.fxconverter.view

import androidx.annotation.CallSuper
import rx.subscriptions.CompositeSubscription

interface UiContextAware {
    val subscriptions: CompositeSubscription

    var uiContext: FxPlayerViewModel?

    @CallSuper
    fun bind(uiContext: FxPlayerViewModel) {
        this.uiContext = uiContext
    }

    @CallSuper
    fun unbind() {
        subscriptions.clear()
        uiContext = null
    }
}
