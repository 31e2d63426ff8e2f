/*
 * Every touch goes first to the GestureController along with the view width, and then to the tap
 * and scroll detectors. All of this happens only while the view model has an fxPlayer, and the
 * touch is then always consumed. Panning changes only the translate position: it moves by a fixed
 * step scaled by zoom, not by the finger distance, and stays within the translate fence. Swipe
 * steps returned through onGesture are tagged with a start position captured when the mode
 * changes.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.GestureDetectorCompat
import kotlin.math.abs
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.util.DisplayUtil
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.Gesture
import tv.renlera.fxconverter.view.GestureController
import tv.renlera.fxconverter.view.UiContextAware

/**
 * Touch surface over the player. Confirmed single taps go to the view model's touch stream, double
 * taps to its double-tap stream, swipes through the GestureController to its gesture stream, and
 * one-finger drags pan the picture while it is zoomed.
 */
class GestureLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), UiContextAware, GestureController.GestureCallback {

    override var uiContext: FxPlayerViewModel? = null

    override val subscriptions: CompositeSubscription = CompositeSubscription()
    /**
     * Its listener is set to this layout in init, which routes swipe steps to onGesture.
     */
    private val gestureDispatcher = GestureController()

    private val tapDetector = GestureDetectorCompat(context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                    uiContext?.touchEvents?.onNext(event)
                    return true
                }

                // Double taps go to the double-tap seek. Single taps are reported only after the
                // double-tap timeout passes.
                override fun onDoubleTap(event: MotionEvent): Boolean {
                    uiContext?.doubleTapEvents?.onNext(event)
                    return true
                }
            })

    private val scrollDetector = GestureDetectorCompat(context,
            object : GestureDetector.SimpleOnGestureListener() {
                // This only acts while zoomed, and only when both the start and the current event
                // have a single pointer. Pinches and multi-finger moves return false.
                override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                    uiContext?.let {
                        if (it.isZoomed()) {
                            if (e1?.pointerCount == 1 && e2.pointerCount == 1) {
                                // Movement at or below 2 dp on an axis is ignored for that axis.
                                // For example, at density 3 the threshold is 6 px, and with zoom 2
                                // each step is 6 * 2 * 1.2 = 14.4 px.
                                val DENSITY_THRESHOLD = DisplayUtil.dpToPx(2.0f)
                                if (abs(distanceX) > DENSITY_THRESHOLD || abs(distanceY) > DENSITY_THRESHOLD) {
                                    val (transX, transY) = it.translate.value.position

                                    var x = transX
                                    var y = transY
                                    val fence = it.translate.value.fence
                                    val z = it.zoom.value
                                    val step = DENSITY_THRESHOLD * z * 1.2f
                                    if (abs(distanceX) > DENSITY_THRESHOLD) {
                                        // distanceX is the previous position minus the current
                                        // one, so a positive value means the finger moved left,
                                        // and x decreases to follow it.
                                        if (distanceX > 0.0f) {
                                            x -= step
                                        } else if (distanceX < 0.0f) {
                                            x += step
                                        }

                                    }

                                    if (abs(distanceY) > DENSITY_THRESHOLD) {
                                        if (distanceY > 0.0f) {
                                            y -= step
                                        } else if (distanceY < 0.0f) {
                                            y += step
                                        }
                                    }

                                    // Keep the translation inside the allowed fence
                                    if (x > fence.right) {
                                        x = fence.right
                                    } else if (x < fence.left) {
                                        x = fence.left
                                    }

                                    if (y > fence.bottom) {
                                        y = fence.bottom
                                    } else if (y < fence.top) {
                                        y = fence.top
                                    }

                                    // copy keeps the current fence and replaces only the position.
                                    it.translate.onNext(it.translate.value.copy(position = Pair(x, y)))

                                }
                                // A single-finger scroll while zoomed is reported as handled even
                                // when it falls under the threshold.
                                return true
                            }
                        }
                    }
                    return false
                }
            })

    init {
        gestureDispatcher.listener = this

        setOnTouchListener(object : OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_UP -> {

                    }
                }
                // Without an fxPlayer the touch is not consumed and can reach views below. With
                // one, every event is consumed. When the tap detector reports it handled an event,
                // the scroll detector does not receive that event.
                uiContext?.fxPlayer?.let {
                    gestureDispatcher.onTouchEvent(event, width)
                    if (tapDetector.onTouchEvent(event)) return true
                    if (scrollDetector.onTouchEvent(event)) return true
                    return true
                }
                return false
            }
        })
    }

    /**
     * Swipe steps from the GestureController. The seek position is taken when a gesture starts, so
     * every step of one swipe carries the same start time.
     */
    override fun onGesture(mode: GestureController.GestureMode, direction: GestureController.SwipeDirection) {
        uiContext?.let {
            // The position is captured only when the mode differs from the previous call. Repeated
            // calls with the same mode therefore reuse the earlier seekStartSec.
            if (mode != lastMode) seekStartSec = it.position.value
            lastMode = mode
            it.gestureEvents.onNext(Gesture(mode, direction, seekStartSec))
        }
    }

    /**
     * Starts at NONE, so the first non-NONE gesture always captures a start position.
     */
    private var lastMode = GestureController.GestureMode.NONE
    /**
     * The playback position read from the view model when the current mode began.
     */
    private var seekStartSec = 0

    companion object
}
