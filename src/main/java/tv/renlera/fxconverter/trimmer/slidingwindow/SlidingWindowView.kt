/*
 * A RecyclerView laid out as one horizontal row that reports a drag start, a return to idle and
 * each horizontal scroll step to a single listener.
 */
package tv.renlera.fxconverter.trimmer.slidingwindow

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Horizontal strip of video frames. Scrolling reports the position as a fraction of the whole
 * strip, with the first visible frame and its pixel offset.
 */
class SlidingWindowView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    interface SlidingWindowListener {
        fun onScrollStart()
        fun onScrollEnd()
        fun onScrollFrames(fraction: Float, frameIndex: Int, frameOffset: Int)
    }

    var listener: SlidingWindowListener? = null

    init {
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // A scroll that never enters the dragging state, such as one started from code,
                // reports no start but still reports the end once idle.
                if (newState == SCROLL_STATE_DRAGGING) listener?.onScrollStart()
                if (newState == SCROLL_STATE_IDLE) listener?.onScrollEnd()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dx == 0) return
                val lm = layoutManager as LinearLayoutManager
                val index = lm.findFirstVisibleItemPosition()
                val offset = lm.findViewByPosition(index)?.left ?: 0
                // The fraction is scroll offset over scroll range, so 500 of 2000 px gives 0.25.
                // The offset is the left edge of the first visible frame, or 0 when no view is
                // found.
                listener?.onScrollFrames(
                    computeHorizontalScrollOffset().toFloat() / computeHorizontalScrollRange(), index, offset)
            }
        })
    }
}
