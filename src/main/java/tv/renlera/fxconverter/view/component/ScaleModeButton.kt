/*
 * An image button that cycles the view model's screenFitType to the next scale mode on each click
 * and shows an icon for the current mode. The click only writes the next mode. The icon comes from
 * the bind subscription, so it also updates when the fit type is changed elsewhere.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.player.FxPlayer
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class ScaleModeButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr), UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions = CompositeSubscription()

    init {
        setOnClickListener {
            uiContext?.playClicks?.onNext(Unit)
            uiContext?.screenFitType
                ?.let {
                    // The order of modes is decided by ScaleMode.next(); the new mode is computed
                    // from the subject's current value.
                    val next = it.value.next()
                    it.onNext(next)
                }
        }
    }

    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)

        // The icon is set from this subscription rather than in the click handler, so it stays
        // correct when another source changes the fit type.
        uiContext.screenFitType
            .subscribe {
                // Every ScaleMode has its own icon. A new scale mode needs a branch here, or the icon
                // will not change.
                when (it) {
                    FxPlayer.ScaleMode.FULL -> setImageResource(R.drawable.selector_player_fit_full)
                    FxPlayer.ScaleMode.CROP -> setImageResource(R.drawable.selector_player_fit_crop)
                    FxPlayer.ScaleMode.FORCE -> setImageResource(R.drawable.selector_player_fit_force)
                    FxPlayer.ScaleMode.NORMAL -> setImageResource(R.drawable.selector_player_fit_normal)
                }
            }
            .addTo(subscriptions)
    }
}
