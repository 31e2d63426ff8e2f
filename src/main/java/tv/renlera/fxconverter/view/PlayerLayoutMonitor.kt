/*
 * Resizes and rearranges the player area of a RelativeLayout whenever the view model's fullMode
 * changes. bind subscribes to fullMode. Each emission resets the relative rules, requests an
 * orientation from the host activity, switches the system UI, and shows or hides the refresh and
 * bottom groups. onLayout then sizes playerLayout from the current mode. It writes new layout
 * params only when that size differs from the last one applied. Every subscription goes into
 * subscriptions, so unbind from UiContextAware stops all of them.
 */
package tv.renlera.fxconverter.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.util.setImmersiveMode
import tv.renlera.fxconverter.util.showSystemUi

class PlayerLayoutMonitor @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        RelativeLayout(context, attrs, defStyleAttr), UiContextAware {
    companion object {
        private const val TAG = "PlayerLayoutMonitor"
    }

    override var uiContext: FxPlayerViewModel? = null
    /**
     * Starts at (0,0), and the computed width is always MATCH_PARENT (-1), so the first layout
     * always applies params. Later layouts skip the work while the size is unchanged.
     */
    private var lastSize = Point()
    /**
     * Pending release of the portrait lock. It is cancelled on entering full mode so it cannot
     * unlock the landscape orientation, and at unbind with the other subscriptions.
     */
    private var orientationTimer: Subscription? = null

    /**
     * Null when the context is not an Activity, in which case every orientation request is
     * skipped.
     */
    private val hostActivity
        get() = context as? Activity

    /**
     * Read once at construction. Outside full mode it becomes the left, top and right margin,
     * while the bottom margin stays 0.
     */
    private val padding = context.resources.getDimensionPixelOffset(R.dimen.row_padding_big)
    override val subscriptions: CompositeSubscription = CompositeSubscription()

    /**
     * Null before bind or while fullMode holds no value. Callers compare with true, so null
     * behaves like not full mode.
     */
    private val isFullMode: Boolean?
        get() = uiContext?.fullMode?.value

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Setting layoutParams requests another layout pass. The lastSize comparison keeps that from
     * looping, because the second pass computes the same size and stops.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        val newSize = computePlayerSize()
        if(lastSize != newSize) {
            val playerLayout = findViewById<FrameLayout>(R.id.playerLayout)
            // The cast holds because playerLayout sits in this RelativeLayout, whose LayoutParams
            // extend MarginLayoutParams.
            playerLayout.layoutParams.apply {
                width = newSize.x
                height = newSize.y
                if (isFullMode == true) {
                    (this as MarginLayoutParams).setMargins(0, 0, 0, 0)
                } else {
                    (this as MarginLayoutParams).setMargins(padding, padding, padding, 0)
                }
            }.also { playerLayout.layoutParams = it }
            lastSize = newSize
        }
    }

    override fun unbind() {
        Logger.logDebug(TAG, "unbind: ")
        super.unbind()
    }

    /**
     * Full mode fills both axes. Otherwise the width matches the parent and the height is 30% of
     * the parent's height, so a 2000 px parent gives 600 px. The parent must be a ViewGroup or the
     * cast throws.
     */
    private fun computePlayerSize() : Point {
        return if(isFullMode == true) {
            Point(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        } else {
            val parent = this.parent as ViewGroup
            val height = (parent.height * 0.3f).toInt()
            Point(FrameLayout.LayoutParams.MATCH_PARENT, height)
        }
    }

    /**
     * Both views' rules are cleared first so that rules from the previous mode do not linger. In
     * full mode nothing is re-added, which leaves playerLayout no longer placed below the toolbar.
     */
    private fun updateLayoutRules() {
        val playerLayout = findViewById<FrameLayout>(R.id.playerLayout)
        val playerLayoutParams = playerLayout.layoutParams as RelativeLayout.LayoutParams
        playerLayoutParams.clearLayoutRules()

        val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refresh)
        val refreshLayoutParams = refreshLayout.layoutParams as RelativeLayout.LayoutParams
        refreshLayoutParams.clearLayoutRules()

        if(isFullMode != true) {
            playerLayoutParams.addRule(BELOW, R.id.toolbar)
            refreshLayoutParams.addRule(BELOW, R.id.playerLayout)
            refreshLayoutParams.addRule(ABOVE, R.id.group_bottom)
        }
    }

    /**
     * Removes only the four positional rules listed. Alignment rules such as ALIGN_PARENT_* are
     * left in place.
     */
    private fun RelativeLayout.LayoutParams.clearLayoutRules() {
        removeRule(ABOVE)
        removeRule(BELOW)
        removeRule(START_OF)
        removeRule(END_OF)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)

        Logger.logDebug(TAG, "bind: ")
        uiContext.fullMode.subscribe {
            updateLayoutRules()

            if(it) {
                orientationTimer?.unsubscribe()
                hostActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

                // With the system UI fix setting on, showSystemUi is used instead of setImmersiveMode.
                if(uiContext.fxPlayer.displaySettings.systemUiFix) {
                    context.showSystemUi()
                } else {
                    context.setImmersiveMode()
                }

                findViewById<SwipeRefreshLayout>(R.id.refresh).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.group_bottom).visibility = View.GONE
            } else {
                // Force portrait first, then release the orientation lock after a short delay
                hostActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                // The orientation is held at portrait for 3000 ms and then set to UNSPECIFIED.
                // Observable.timer emits on a background scheduler, so observeOn brings the
                // callback back to the main thread before it touches the activity.
                orientationTimer = Observable.timer(3000L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            hostActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        }
                orientationTimer?.addTo(subscriptions)
                // Leaving full mode always shows the system UI, whatever systemUiFix is set to.
                context.showSystemUi()

                findViewById<SwipeRefreshLayout>(R.id.refresh).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.group_bottom).visibility = View.VISIBLE
            }
        }.addTo(subscriptions)
    }
}
