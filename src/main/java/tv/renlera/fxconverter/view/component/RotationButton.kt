/*
 * An image button that flips the hosting activity's requested orientation between sensor landscape
 * and sensor portrait on each click. It has no bind logic and reads no state from the view model;
 * it only emits a play click.
 */
package tv.renlera.fxconverter.view.component

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class RotationButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr), UiContextAware {

    override var uiContext: FxPlayerViewModel? = null
    override val subscriptions = CompositeSubscription()

    init {
        // When the context is not an Activity, the click does nothing at all, not even the play
        // click.
        setOnClickListener { view ->
            (context as? Activity)?.let { activity ->
                uiContext?.playClicks?.onNext(Unit)

                // Any requested orientation other than sensor landscape, including the default
                // unspecified one, switches to sensor landscape. So the first click from portrait
                // goes to landscape.
                val orientation = if (activity.requestedOrientation == SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                    SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else
                    SCREEN_ORIENTATION_SENSOR_LANDSCAPE

                activity.requestedOrientation = orientation
            }
        }
    }

}
