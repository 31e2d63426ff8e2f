/*
 * Image button that switches the bound player between hardware and software decoding and shows
 * which decoder is active through its selected state. Clicks and state updates both reach the
 * player through the view model given to bind, so before binding a click only makes null-safe
 * calls that do nothing. bind subscribes to playback state and keeps the subscription in
 * subscriptions.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.CallSuper
import androidx.appcompat.widget.AppCompatImageView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.MyApplication
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.manager.PlaybackController
import tv.renlera.fxconverter.ad.DecoderType
import tv.renlera.fxconverter.player.FxPlayer
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.Toggle
import tv.renlera.fxconverter.view.UiContextAware

class DecoderButton @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AppCompatImageView(ctx, attrs, defStyle), UiContextAware {
	
	override var uiContext: FxPlayerViewModel? = null
	override val subscriptions = CompositeSubscription()

	init {
		// A click first emits on closeAdClicks and hides the controller, then acts on the player.
		// Nothing more happens if no view model or player is bound.
		setOnClickListener {
			uiContext?.closeAdClicks?.onNext(Unit)
			uiContext?.controllerToggles?.onNext(Toggle(Toggle.Visibility.GONE, 0))
			player?.let {
				if (it.hasVideo()) {
					MyApplication.getInstance().showToast(MyApplication.getInstance().getString(R.string.err_all_codec))
				} else if (it.decodeMode == DecoderType.HW) {
					it.switchToSwDecoder()
				} else {
					// In software mode the switch to hardware happens only when isExoAvailable
					// returns true. Otherwise the same codec error toast is shown and the decoder
					// stays as it is.
					if (it.isExoAvailable()) {
						it.switchToHwDecoder()
					} else {
						MyApplication.getInstance().showToast(MyApplication.getInstance().getString(R.string.err_all_codec))
					}
				}
			}
		}
	}

	/**
	 * Read through uiContext on every access, so it follows whichever view model is bound when it
	 * is used, and it is null before bind.
	 */
	private val player: FxPlayer?
		get() = uiContext?.fxPlayer


	override fun bind(uiContext: FxPlayerViewModel) {
		super.bind(uiContext)
		uiContext.playbackState.subscribe {
			player?.let { player ->
				if (it == PlaybackController.PlayerState.PLAY) {
					if (player.decodeMode == DecoderType.HW) {
						isSelected = true
					} else {
						isSelected = false
					}
				}
			}
		}.addTo(subscriptions)
	}

	@CallSuper
	override fun unbind() {
		super.unbind()
	}
}
