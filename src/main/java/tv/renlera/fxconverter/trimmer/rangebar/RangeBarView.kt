/*
 * Draws a dark mask outside a selected span and a yellow bar of handleWidth at each end, and lets
 * a touch near either end drag that end. The span is kept as fractions of the width, so drawing
 * and hit tests scale with the current size. Each move is first offered to the listener, and the
 * view keeps only moves the listener does not refuse.
 */
package tv.renlera.fxconverter.trimmer.rangebar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Two handles over the frame strip. The selected span is reported as fractions (0..1) of the
 * width; a move the listener refuses (onDragRange false) is not taken.
 */
class RangeBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    interface RangeBarListener {
        fun onDragStart()
        fun onDragRange(startFraction: Float, endFraction: Float): Boolean
        fun onDragEnd(startFraction: Float, endFraction: Float)
    }

    var listener: RangeBarListener? = null
    /** Handle width and touch tolerance, px. */
    var handleWidth = 0f
    private var startFraction = 0f
    private var endFraction = 1f
    private var draggingStart = true
    private val maskPaint = Paint().apply { color = 0x99000000.toInt() }
    private val handlePaint = Paint().apply { color = Color.YELLOW }

    override fun onDraw(canvas: Canvas) {
        val s = startFraction * width
        val e = endFraction * width
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, s, h, maskPaint)
        canvas.drawRect(e, 0f, width.toFloat(), h, maskPaint)
        canvas.drawRect(s, 0f, s + handleWidth, h, handlePaint)
        canvas.drawRect(e - handleWidth, 0f, e, h, handlePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (width == 0) return false
        // Finger position as a fraction clamped to 0..1: an x of -20 gives 0, and any x past the
        // right edge gives 1.
        val f = min(max(event.x / width, 0f), 1f)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val toStart = abs(event.x - startFraction * width)
                val toEnd = abs(event.x - endFraction * width)
                // With handleWidth 20, a touch more than 40 px from both ends is declined, so the
                // parent keeps the gesture. With handleWidth 0, only an exact hit counts.
                if (min(toStart, toEnd) > 2 * handleWidth) return false
                // Ties go to the end handle, as when both ends sit at the same spot.
                draggingStart = toStart < toEnd
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onDragStart()
            }
            MotionEvent.ACTION_MOVE -> {
                // The dragged end stops at the other one, so start never passes end.
                val s = if (draggingStart) min(f, endFraction) else startFraction
                val e = if (draggingStart) endFraction else max(f, startFraction)
                // With no listener set, the move is taken.
                if (listener?.onDragRange(s, e) != false) {
                    startFraction = s
                    endFraction = e
                    invalidate()
                }
            }
            // Reports the last span that was taken, not the raw finger position.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.onDragEnd(startFraction, endFraction)
        }
        return true
    }
}
