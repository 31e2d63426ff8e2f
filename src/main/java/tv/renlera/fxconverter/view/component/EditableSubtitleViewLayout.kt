/*
 * Hosts the two subtitle renderers: an editable view used in full mode and a plain text view used
 * otherwise. It receives subtitle text as a TitleHost and writes each title to both views. While
 * editing, it pauses playback, hides the controller and shows a click catcher that ends edit mode,
 * then resumes playback afterwards if it was playing. After bind, view-model streams drive which
 * view is visible, the bottom offset above the controller, the edit mode and the style. Style and
 * visibility are read from settings each time they are applied.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.CallSuper
import androidx.lifecycle.Observer
import kotlinx.android.synthetic.main.layout_subtitle.view.*
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.Prefs
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.manager.PlaybackController
import tv.renlera.fxconverter.manager.SettingsManager
import tv.renlera.fxconverter.ad.TitleHost
import tv.renlera.fxconverter.model.SettingConst
import tv.renlera.fxconverter.util.DisplayUtil
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.Toggle
import tv.renlera.fxconverter.view.UiContextAware

class EditableSubtitleViewLayout @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(ctx, attrs, defStyle), UiContextAware, TitleHost {

	// Whether playback was running when subtitle editing started, so it resumes afterwards
	private var resumeAfterEdit = false
	override val subscriptions: CompositeSubscription = CompositeSubscription()
	override var uiContext: FxPlayerViewModel? = null

	init {
		LayoutInflater.from(context).inflate(R.layout.layout_subtitle, this, true)
		// Fires on every edit-mode change. The new mode is also forwarded to subtitleEditMode, and
		// that stream's own subscriber in bind calls setEditMode again.
		editableSubtitleView.setModeChangeListener(Observer {
			if (it) {
				clickView.visibility = View.VISIBLE
				resumeAfterEdit = uiContext?.fxPlayer?.state == PlaybackController.PlayerState.PLAY
				uiContext?.controllerToggles?.onNext(Toggle(Toggle.Visibility.GONE, 0))
				uiContext?.fxPlayer?.pause()
			} else {
				clickView.visibility = View.GONE
				// Leaving edit mode hides both views again when subtitles are turned off, because
				// editing may have shown them.
				if (!showSubtitle) {
					editableSubtitleView.visibility = View.GONE
					subtitleView.visibility = View.GONE
				}
				if (resumeAfterEdit) {
					uiContext?.fxPlayer?.play()
				}
			}
			uiContext?.subtitleEditMode?.onNext(it)
		})
		editableSubtitleView.applySettings()

		clickView.setOnClickListener {
			editableSubtitleView.setEditMode(false)
		}

		// Hidden from the start when subtitles are off. Later fullMode emissions apply the same
		// setting.
		if (!showSubtitle) {
			editableSubtitleView.visibility = View.GONE
			subtitleView.visibility = View.GONE
		}

		applySubtitleStyle()
	}

	override fun setTitle(title: CharSequence?) {
		editableSubtitleView.setTitle(title)
		subtitleView.text = title
	}

	override fun setVisible(visible: Boolean) {
		visibility = if (visible) View.VISIBLE else View.GONE
	}

	override fun bind(uiContext: FxPlayerViewModel) {
		super.bind(uiContext)

		uiContext.initSubtitle.subscribe {
			// Passes this as the TitleHost, so subtitle text from the manager comes back through
			// setTitle.
			uiContext.fxPlayer.initSubtitleManager(it.customSubPath, it.networkSubPathList, it.defaultSubPath, false, this)
		}.addTo(subscriptions)
		uiContext.controllerInset.subscribe {
			// The pair holds the controller's bottom inset and whether the controller is visible.
			// The editable view receives both values.
			val offset = it.first
			val isVisible = it.second
			editableSubtitleView.applyBottomOffset(offset, isVisible)
			subtitleView.setLayoutParams((subtitleView.layoutParams as ViewGroup.MarginLayoutParams).apply {
				// Margin falls back to 10dp while the controller is hidden. With the controller
				// visible it sits at the controller's offset.
				bottomMargin = if (!isVisible) defaultBottomMargin else offset
			})
		}.addTo(subscriptions)
		uiContext.fullMode.subscribe {
			// Full-mode switches always end editing first, so edit state never carries over
			// between modes.
			editableSubtitleView.setEditMode(false)
			if (it) {
				editableSubtitleView.visibility = if (showSubtitle) View.VISIBLE else View.GONE
				subtitleView.visibility = View.GONE
			} else {
				editableSubtitleView.visibility = View.GONE
				subtitleView.visibility = if (showSubtitle) View.VISIBLE else View.GONE
			}
		}.addTo(subscriptions)
		uiContext.subtitleEditMode.subscribe {
			editableSubtitleView.setEditMode(it)
			applySubtitleStyle()
		}.addTo(subscriptions)

		// Moved to the main thread because the handler changes views. Clearing the title drops the
		// previous video's subtitle.
		uiContext.videoChanged.observeOn(AndroidSchedulers.mainThread()).subscribe {
			setTitle("")
			applySubtitleStyle()
		}.addTo(subscriptions)
	}

	@CallSuper
	override fun unbind() {
		super.unbind()
	}

	/**
	 * Queried on every access, so changing the setting takes effect at the next emission or style
	 * pass, with no rebinding.
	 */
	private val showSubtitle: Boolean get() {
		return SettingsManager.getInstance().getBoolean(context.getString(R.string.setting_show_subtitle))
	}

	/**
	 * Initialized after the init block has run, because initializers run in declaration order. It
	 * is used only from bind callbacks, after construction.
	 */
	private val defaultBottomMargin = DisplayUtil.dpToPx(10f)

	private fun applySubtitleStyle() {
		subtitleView.setOutline(SettingsManager.getInstance().getBoolean(context.getString(R.string.setting_subtitle_outline)))
		subtitleView.setTextColor(Prefs.getInt(Prefs.subtitleColor, Color.WHITE))
		if (!showSubtitle) {
			subtitleView.visibility = View.GONE
		}

		val subStyle = SettingsManager.getInstance().getString(context.getString(R.string.setting_subtitle_style))
		// valueOf throws IllegalArgumentException if the stored string matches no SubStyle
		// constant.
		val style = SettingConst.SubStyle.valueOf(subStyle)
		if (style == SettingConst.SubStyle.BOLD) {
			subtitleView.paintFlags = subtitleView.paintFlags or Paint.FAKE_BOLD_TEXT_FLAG
			subtitleView.setTypeface(null, Typeface.BOLD)
		} else if (style == SettingConst.SubStyle.ITALIC) {
			subtitleView.setTypeface(null, Typeface.ITALIC)
		}
	}
}
