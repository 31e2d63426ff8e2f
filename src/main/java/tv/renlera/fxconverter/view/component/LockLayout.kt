/*
 * Shows a lock overlay for the player: while bound it appears when lock is on, and hides when
 * playback completes or full mode is off. Tapping it toggles the unlock icon and a simple seek bar
 * group together. Showing them starts a 3000 ms auto-hide timer when the auto-hide setting is on.
 * The timer is kept apart from the bound subscriptions and is cancelled in unbind. Tapping the
 * icon emits false on isLock, which hides the whole layout through the bind subscription.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.manager.PlaybackController
import tv.renlera.fxconverter.manager.SettingsManager
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware
import java.util.concurrent.TimeUnit

class LockLayout: RelativeLayout, UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions = CompositeSubscription()
    /**
     * Pending auto-hide timer, held on its own so that each new schedule cancels only the previous
     * timer.
     */
    private var hideSubscription: Subscription? = null

    companion object

    /**
     * Changes only the icon and the seek bar group, never the layout's own visibility; only
     * VISIBLE starts the auto-hide timer.
     */
    private fun setLockComponentsVisibility(visibility: Int){
        if(visibility == View.VISIBLE){
            scheduleAutoHide()
        }

        findViewById<ImageView>(R.id.iv_lock).visibility = visibility
        findViewById<RelativeLayout>(R.id.group_seekbar_simple).visibility = visibility
    }

    constructor(ctx: Context): this(ctx, null)
    constructor(ctx: Context, attrs: AttributeSet?): this(ctx, attrs, 0)
    constructor(ctx: Context, attrs: AttributeSet?, defStyle: Int): super(ctx, attrs, defStyle){
        LayoutInflater.from(ctx).inflate(R.layout.layout_lock, this, true)
        setBackgroundColor(Color.TRANSPARENT)
        setOnClickListener {
            val lockIcon = findViewById<ImageView>(R.id.iv_lock)
            // The icon's current visibility is the toggle state for both children, e.g. VISIBLE
            // gives GONE and anything else gives VISIBLE.
            val nextVisibility = if (lockIcon.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            setLockComponentsVisibility(nextVisibility)
        }
        findViewById<ImageView>(R.id.iv_lock).setOnClickListener {
            uiContext?.isLock?.onNext(false)
        }
    }

    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)
        uiContext.isLock
                .subscribe {
                    visibility = if(it) View.VISIBLE else View.GONE
                } addTo subscriptions
        uiContext.playbackState
                .subscribe ({
                    if(it == PlaybackController.PlayerState.COMPLETE){
                        visibility = View.GONE
                    }
                }) addTo subscriptions
        uiContext.fullMode
                .subscribe {
                    // Reads the current value of isLock, so entering full mode shows the layout
                    // only while lock is already on.
                    visibility = if (it && uiContext.isLock.value) View.VISIBLE else
                        View.GONE
                } addTo subscriptions
    }


    private fun scheduleAutoHide() {
        val autoHideEnabled = SettingsManager.getInstance().getBoolean(
            context.getString(R.string.setting_auto_hide_controller)
        )
        // Returns before cancelling, so a timer started while the setting was on can still fire.
        if (!autoHideEnabled) {
            return
        }
        // Cancelling first restarts the 3 s window on each show; observeOn moves the hide onto the
        // main thread, since an RxJava timer emits off it.
        hideSubscription?.unsubscribe()
        hideSubscription = Observable
            .timer(3000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    setLockComponentsVisibility(View.GONE)
                }
    }

    override fun unbind() {
        hideSubscription?.unsubscribe()
        super.unbind()
    }
}
