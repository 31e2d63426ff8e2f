package tv.renlera.fxconverter.trimmer

import java.io.File
import tv.renlera.fxconverter.trimmer.data.TrimmerDraft

/**
 * The duration and the range lengths are all Long values, so they share one time unit.
 */
interface TrimmerController {
    fun setFrameCount(frameCount: Int)

    fun getDuration(): Long

    fun setDuration(duration: Long)

    fun setMinRangeLength(minRangeLength: Long)

    fun loadVideo(file: File)

    fun reset()

    fun show()

    fun setListener(listener: VideoTrimmerView.OnTrimListener)

    fun getDraft(): TrimmerDraft

    fun setMaxRangeLength(maxRangeLength: Long)
}
