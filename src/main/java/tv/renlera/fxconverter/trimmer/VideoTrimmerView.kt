package tv.renlera.fxconverter.trimmer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import java.io.File
import tv.renlera.fxconverter.trimmer.f.FrameAdapter
import tv.renlera.fxconverter.trimmer.rangebar.RangeBarView
import tv.renlera.fxconverter.trimmer.slidingwindow.SlidingWindowView

/**
 * The trim bar: a strip of video frames with a range bar over it, both reporting to a
 * VideoTrimmerPresenter, which tells the OnTrimListener the selected span in ms.
 */
class VideoTrimmerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), TrimmerSlider {

    interface OnTrimListener {
        fun onTrimStart() {}
        fun onSelectRange(startMillis: Long, endMillis: Long)
        fun onSelectRangeEnd(startMillis: Long, endMillis: Long)
        fun onTrimFinished()
    }

    private val presenter = TrimmerFactory.createPresenter()
    private val slidingWindowView = SlidingWindowView(context)
    private val rangeBarView = RangeBarView(context)

    init {
        addView(slidingWindowView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(rangeBarView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        slidingWindowView.listener = presenter
        rangeBarView.listener = presenter
        presenter.setView(this)
    }

    fun setVideoFile(file: File) = apply { presenter.loadVideo(file) }

    fun setVideoDuration(durationMs: Long) = apply { presenter.setDuration(durationMs) }

    fun setMaxDuration(maxRangeMs: Long) = apply { presenter.setMaxRangeLength(maxRangeMs) }

    fun setMinDuration(minRangeMs: Long) = apply { presenter.setMinRangeLength(minRangeMs) }

    fun setFrameCount(frameCount: Int) = apply { presenter.setFrameCount(frameCount) }

    /** Touch tolerance of the range bar's handles, in px. */
    fun setHandleWidth(px: Float) = apply { rangeBarView.handleWidth = px }

    fun setOnTrimListener(listener: OnTrimListener) = apply { presenter.setListener(listener) }

    /** Shows the frames after layout, once the strip has its width. */
    fun build() = apply { post { presenter.show() } }

    override fun getSlidingWindowWidth(): Int = slidingWindowView.width

    override fun showFrames(file: File, timestamps: List<Long>, frameWidth: Int) {
        slidingWindowView.adapter = FrameAdapter(file, timestamps, frameWidth)
    }

    override fun release() {
        slidingWindowView.adapter = null
    }
}
