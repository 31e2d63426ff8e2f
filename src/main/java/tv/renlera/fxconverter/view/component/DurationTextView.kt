/*
 * Text view that shows the total duration of the current video, formatted by formatDuration. It
 * starts at the formatted zero value and updates from the progress stream once bind is called.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.CallSuper
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.util.FormatUtils.formatDuration
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class DurationTextView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : androidx.appcompat.widget.AppCompatTextView(ctx, attrs, defStyle), UiContextAware {

	override var uiContext: FxPlayerViewModel? = null
	override val subscriptions = CompositeSubscription()

	init {
		text = formatDuration(0)
	}

	companion object {
		private const val TAG = "DurationTextView"
	}

	override fun bind(uiContext: FxPlayerViewModel) {
		super.bind(uiContext)

		Logger.logDebug(TAG, "bind")

		uiContext.progress.subscribe {
			// Live streams skip the update, so for them the view keeps whatever text it last
			// showed, which is the formatted zero if no earlier video set a value. Here fxPlayer
			// is used without a null check.
			if (!uiContext.fxPlayer.isLiveStream) {
				text = formatDuration(it.totalMs)
			}
		}.addTo(subscriptions)
	}

	@CallSuper
	override fun unbind() {
		super.unbind()
	}
}
