package tv.renlera.fxconverter.trimmer

import java.io.File
import tv.renlera.fxconverter.trimmer.data.TrimmerDraft

/**
 * Start, end and seek positions and duration are all Long values, so they share one time unit.
 */
interface TrimmerController {
    fun setZoomLevel(zoomLevel: Int)

    fun getDuration(): Long

    fun setStartTime(startTime: Long)

    fun setEndTime(endTime: Long)

    fun loadVideo(file: File)

    fun reset()

    fun show()

    fun setListener(listener: VideoTrimmerView.OnTrimListener)

    fun getDraft(): TrimmerDraft

    fun seekTo(currentTime: Long)
}
