/*
 * An image button that steps playback back to the player's previous video, acting only through its
 * click handler, which reads uiContext at click time and holds no subscriptions.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.CallSuper
import androidx.appcompat.widget.AppCompatImageView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.MyApplication
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class PrevButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr), UiContextAware {
    /**
     * While null, a click shows the no-video toast.
     */
    override var uiContext: FxPlayerViewModel? = null

    @CallSuper
    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)
    }

    @CallSuper
    override fun unbind() {
        super.unbind()
    }


    override val subscriptions: CompositeSubscription = CompositeSubscription()

    init {
        // Loads fxPlayer.previousMetadata from zero progress. If there is no uiContext or no previous
        // metadata, a no-video toast is shown instead.
        setOnClickListener {
            uiContext?.fxPlayer?.previousMetadata?.let { meta ->
                meta._playedPercent = 0
                // Progress is zeroed before the request is emitted, so the request carries zero
                // progress rather than the saved position.
                meta._playedTimeSec = 0
                // uiContext is a mutable property, so it is read again with a safe call; if it has
                // become null, the let yields null and the toast is shown as well.
                uiContext?.playRequests?.onNext(meta)
            } ?: MyApplication.getInstance().showToast(context.getString(R.string.no_video_msg))
        }
    }
}
