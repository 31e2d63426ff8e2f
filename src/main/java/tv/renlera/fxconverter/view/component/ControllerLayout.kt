package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.manager.SettingsManager
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.util.DisplayUtil
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.util.setVisibilityAnimated
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.Toggle
import tv.renlera.fxconverter.view.UiContextAware

class ControllerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), UiContextAware {

    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions: CompositeSubscription = CompositeSubscription()

    private var autoHideSubscription: Subscription? = null

    init {
        // The controller starts hidden until metadata or a toggle decides otherwise.
        visibility = View.GONE
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)

        if (visibility == View.VISIBLE) {
            scheduleAutoHide()
        }

        // Bottom padding is 100dp only when fullMode is true. It is 50dp when fullMode is false or null.
        val paddingBottom = DisplayUtil.dpToPx(if (fullMode == true) 100f else 50f)

        // Every visibility change publishes controllerInset and sets controllerShown to whether the controller is
        // visible.
        uiContext?.controllerInset?.onNext(Pair(paddingBottom, visibility == View.VISIBLE))
        uiContext?.controllerShown?.onNext(visibility == View.VISIBLE)
    }

    override fun unbind() {
        // The pending timer is cancelled first so a late GONE toggle cannot fire after unbind.
        autoHideSubscription?.unsubscribe()

        super.unbind()
    }

    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)

        uiContext.controllerToggles.subscribe {
            // Any toggle cancels the pending auto-hide.
            autoHideSubscription?.unsubscribe()

            fun getNextVisibility(): Int {
                return when (it.visibility) {
                    // AUTO flips the current visibility. The other values force it.
                    Toggle.Visibility.AUTO -> if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    Toggle.Visibility.VISIBLE -> View.VISIBLE
                    Toggle.Visibility.GONE -> View.GONE
                }
            }
            setVisibilityAnimated(getNextVisibility(), it.duration)
        }.addTo(subscriptions)
        uiContext.metadata.subscribe {
            val visibility = when (uiContext.fullMode.value) {
                // In full mode, the controller shows only if controlsVisible is not true. Before
                // that it is always visible.
                true -> if (uiContext.controlsVisible.value == true) View.GONE else View.VISIBLE
                else -> View.VISIBLE
            }
            setVisibility(visibility)
        }.addTo(subscriptions)
        uiContext.playClicks.subscribe {
            if (visibility == View.VISIBLE) {
                // A play click while visible restarts the three-second countdown.
                scheduleAutoHide()
            }
        }.addTo(subscriptions)
        uiContext.fullMode.subscribe {
            if (it && uiContext.controlsVisible.value == true) {
                setVisibility(View.GONE)
            }
        }.addTo(subscriptions)
    }

    // Hides the controller after a delay when auto-hide is enabled in the settings
    private fun scheduleAutoHide() {
        // With the setting off, no timer runs and the controller stays until toggled.
        if (!SettingsManager.getInstance().getBoolean(context.getString(R.string.setting_auto_hide_controller))) return

        autoHideSubscription?.unsubscribe()
        // This replaces any earlier timer so at most one is pending. The hide goes through
        // controllerToggles, the same path as user toggles.
        autoHideSubscription = Observable.timer(3000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                uiContext?.controllerToggles?.onNext(
                    Toggle(Toggle.Visibility.GONE)
                )
            }
    }

    /**
     * This is null before bind, which the padding treats like false.
     */
    private val fullMode get() = uiContext?.fullMode?.value
}
