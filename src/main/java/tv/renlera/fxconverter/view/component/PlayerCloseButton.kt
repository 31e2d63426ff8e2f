package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class PlayerCloseButton : AppCompatImageView, UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions = CompositeSubscription()

    constructor(ctx: Context): this(ctx, null)
    constructor(ctx: Context, attrs: AttributeSet?): this(ctx, attrs, 0)
    constructor(ctx: Context, attrs: AttributeSet?, defStyle: Int): super(ctx, attrs, defStyle){
        setOnClickListener {
            // Full mode is turned off only when it is on, so no redundant false is emitted. Close
            // is sent either way.
            if(uiContext?.fullMode?.value == true){
                uiContext?.fullMode?.onNext(false)
            }
            uiContext?.closePlayerClicks?.onNext(Unit)

        }
    }
}
