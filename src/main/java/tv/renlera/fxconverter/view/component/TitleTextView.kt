/*
 * Shows the current video's display file name, updating it each time the bound view model emits
 * metadata.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.CallSuper
import androidx.appcompat.widget.AppCompatTextView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.model.VideoMetadata
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class TitleTextView : AppCompatTextView, UiContextAware {

    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions: CompositeSubscription = CompositeSubscription()
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun bind(uiContext: FxPlayerViewModel) {
        super<UiContextAware>.bind(uiContext)
        // The text is replaced on every emission; before the first one the view keeps whatever
        // text it already had.
        uiContext.metadata.subscribe { metadata: VideoMetadata ->
            text = metadata.`realmGet$_displayFileName`()
        }.addTo(subscriptions)
    }

    @CallSuper
    override fun unbind() {
        super<UiContextAware>.unbind()
    }
}
