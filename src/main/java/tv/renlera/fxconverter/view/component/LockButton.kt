package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.Toggle
import tv.renlera.fxconverter.view.UiContextAware

class LockButton : AppCompatImageView, UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions = CompositeSubscription()

    constructor(ctx: Context): this(ctx, null)
    constructor(ctx: Context, attrs: AttributeSet?): this(ctx, attrs, 0)
    constructor(ctx: Context, attrs: AttributeSet?, defStyle: Int): super(ctx, attrs, defStyle){
        setOnClickListener {
            // Does nothing until bound. On a tap it emits a close click, turns lock on, then sends
            // a GONE controller toggle, in that order.
            uiContext?.apply {
                closeAdClicks.onNext(Unit)
                isLock.onNext(true)
                controllerToggles.onNext(Toggle(Toggle.Visibility.GONE, 0L))
            }
        }
    }
}
