/*
 * Overlay layout, inflated from layout_player_overlay_full, that is visible only while the bound
 * view model reports full mode.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.annotation.CallSuper
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class FullOverlay @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(ctx, attrs, defStyle), UiContextAware {

	override var uiContext: FxPlayerViewModel? = null
	override val subscriptions = CompositeSubscription()


	init {
		// Attaches the inflated children directly to this layout. It stays visible until bind
		// delivers the first fullMode value.
		LayoutInflater.from(context).inflate(R.layout.layout_player_overlay_full, this, true)
	}

	override fun bind(uiContext: FxPlayerViewModel) {
		super.bind(uiContext)
		// Each fullMode emission sets visibility. GONE also removes the overlay from layout, so
		// it takes no space outside full mode.
		uiContext.fullMode.subscribe {
			visibility = if (it) View.VISIBLE else View.GONE
		}.addTo(subscriptions)
	}

	@CallSuper
	override fun unbind() {
		super.unbind()
	}
}
