package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.Toggle
import tv.renlera.fxconverter.view.UiContextAware

class PlaylistButton : AppCompatImageView, UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions = CompositeSubscription()

    constructor(ctx: Context): this(ctx, null)
    constructor(ctx: Context, attrs: AttributeSet?): this(ctx, attrs, 0)
    constructor(ctx: Context, attrs: AttributeSet?, defStyle: Int): super(ctx, attrs, defStyle){
        setOnClickListener {
            uiContext?.apply {
                // Reports a visibility change, then sends the same GONE controller toggle that
                // LockButton sends.
                playlistVisible.onNext(true)
                controllerToggles.onNext(Toggle(Toggle.Visibility.GONE, 0L))
            }
        }
    }

    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)
        // The image follows playlistIconRes from the view model. Before bind, the view keeps
        // whatever image it was given.
        uiContext.playlistIconRes.subscribe {
            setImageResource(it)
        } addTo subscriptions
    }
}
