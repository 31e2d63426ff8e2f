package tv.renlera.fxconverter.trimmer

import java.io.File

interface TrimmerSlider {
    fun getSlidingWindowWidth(): Int
    /**
     * Timestamps are Long, while the frame width is passed as an Int.
     */
    fun showFrames(file: File, timestamps: List<Long>, frameWidth: Int)
    fun release()
}
