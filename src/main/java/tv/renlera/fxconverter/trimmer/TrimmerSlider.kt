package tv.renlera.fxconverter.trimmer

import java.io.File

interface TrimmerSlider {
    fun getSlidingWindowWidth(): Int
    /**
     * Timestamps are Long, while the video length is passed as an Int.
     */
    fun exportSegments(file: File, timestamps: List<Long>, videoLength: Int)
    fun release()
}
