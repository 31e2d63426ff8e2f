/*
 * Starts playback of the player's next item when tapped, or shows a no-video toast when there is
 * none.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.MyApplication
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class NextButton : AppCompatImageView, UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions = CompositeSubscription()

    constructor(ctx: Context): this(ctx, null)
    constructor(ctx: Context, attrs: AttributeSet?): this(ctx, attrs, 0)
    constructor(ctx: Context, attrs: AttributeSet?, defStyle: Int): super(ctx, attrs, defStyle){
        setOnClickListener {
            // The next item's progress fields are reset in place to 0 before it is sent on
            // playRequests, so it plays from the start; an unbound button, or a missing next item,
            // falls through to the toast.
            uiContext?.fxPlayer?.nextMetadata?.let {
                it._playedPercent = 0
                it._playedTimeSec = 0
                uiContext?.playRequests?.onNext(it)
            } ?: MyApplication.getInstance().showToast(context.getString(R.string.no_video_msg))
        }
    }
}
