/*
 * Turns drag and scroll events from a sliding frame strip and a range bar into millisecond trim
 * ranges reported to an OnTrimListener. The setters for view, video, duration, range limits and
 * frame count must run before show(). show() fixes the window length, picks the frame sample
 * times, resets the selection to the whole window and asks the view to draw frames. Range-bar
 * callbacks give fractions of the window, stored in rangeStart and rangeEnd. Scroll callbacks give
 * a fraction of the whole video, stored in scrollOffset, and every range sent after show() adds
 * that offset, capped at duration.
 */
package tv.renlera.fxconverter.trimmer

import java.io.File
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToLong
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.trimmer.data.TrimmerDraft
import tv.renlera.fxconverter.trimmer.rangebar.RangeBarView.RangeBarListener
import tv.renlera.fxconverter.trimmer.slidingwindow.SlidingWindowView.SlidingWindowListener

class VideoTrimmerPresenter : TrimmerController, SlidingWindowListener,
  RangeBarListener {

  private var view: TrimmerSlider? = null
  private var video: File? = null
  private var listener: VideoTrimmerView.OnTrimListener? = null
  private var duration = 0L
  /**
   * Milliseconds the visible strip spans, set in show() to min(duration, maxRangeLength); equal to
   * duration means the whole video fits and scrolling is ignored.
   */
  private var windowLength = 0L
  /**
   * rangeStart and rangeEnd are measured from the left edge of the window, not from the start of
   * the video.
   */
  private var rangeStart = 0L
  private var rangeEnd = 0L
  private var scrollOffset = 0L
  private var framePosition = 0
  private var frameOffset = 0

  private var maxRangeLength = 30000L
  private var minRangeLength = 3000L
  private var frameCount = 8

  /**
   * Absolute end: with rangeEnd 30000 and scrollOffset 45000 in a 60000 ms video, min(75000,
   * 60000) gives 60000.
   */
  private val scrolledRangeEnd: Long
    get() = min(rangeEnd + scrollOffset, duration)

  private val scrolledRangeStart: Long
    get() = min(rangeStart + scrollOffset, duration)

  fun setView(view: TrimmerSlider) {
    this.view = view
  }

  override fun setDuration(duration: Long) {
    this.duration = duration
  }

  override fun reset() {
    view = null
  }

  override fun onScrollStart() {
    Logger.logVerboseDefault("😀 onScrollVideoFramesStart()")
    // When the window already covers the whole video, the strip cannot move, so no trim events are
    // sent.
    if (windowLength == duration) {
      return
    }

    listener?.onTrimStart()
  }

  override fun onScrollEnd() {
    Logger.logVerboseDefault("😀 onScrollVideoFramesEnd()")
    if (windowLength == duration) {
      return
    }
    listener?.onSelectRangeEnd(scrolledRangeStart, scrolledRangeEnd)
  }

  override fun getDuration(): Long {
    return duration
  }

  fun isReady(): Boolean {
    // Requires a loaded video and positive limits, with the maximum not below the minimum.
    return video != null && maxRangeLength > 0 && minRangeLength > 0 && maxRangeLength >= minRangeLength
  }

  override fun show() {
    if (!isReady()) {
      return
    }

    val currentVideo = video ?: return

    // A video shorter than the minimum range shows nothing and leaves earlier state untouched.
    if (duration < minRangeLength) {
      // 영상 길이가 최소 구간 길이 이상이어야 함
      return
    }

    // A 60000 ms video with a 30000 ms maximum gives a 30000 ms window; a 20000 ms video gives
    // 20000.
    windowLength = min(duration, maxRangeLength)
    Logger.logDebugDefault("😀 show(): videoWindowLength=$windowLength (min($duration, $maxRangeLength))")

    // 에를 들어, 3초부터 30초까지면,
    // step = 30 / 8 // 3 -> 3.75 ( 3.750 초 )
    val step = windowLength / frameCount
    Logger.logDebugDefault("😀 show(): step=$step ($windowLength / $frameCount)")

    // step is integer division: 30000 / 8 gives 3750 ms between sampled frames.
    val extractPoints = mutableListOf<Long>()
    // Samples cover the whole duration, not just the window. A 60000 ms video at step 3750 yields
    // 16 points. For 20001 ms with 8 frames the step is 2500, which would yield 9 points, so the
    // break keeps it at 8.
    for (t in 0 until duration step step) {
      extractPoints.add(t)
      if (duration == windowLength && extractPoints.size == frameCount) {
        break // duration == windowLength 인 경우, 프레임 개수만큼만 추출한다.
      }
    }

    view?.let {
      val windowWidth = it.getSlidingWindowWidth()
      Logger.logDebugDefault("😀 show(): windowWidth=$windowWidth")
      // Each frame is the window width split frameCount ways, rounded up so the frames fill the
      // window.
      val frameWidth = windowWidth.toFloat() / frameCount
      Logger.logDebugDefault("😀 show(): frameWidth=$frameWidth (${windowWidth.toFloat()} / $frameCount)")

      // The selection restarts as the full window.
      rangeStart = 0
      rangeEnd = windowLength

      // Clears previously shown frames before new ones are requested.
      view?.release()

      view?.showFrames(currentVideo, extractPoints, ceil(frameWidth).toInt())
      listener?.onSelectRangeEnd(rangeStart, rangeEnd)
    }
  }

  override fun loadVideo(video: File) {
    this.video = video
  }

  override fun getDraft(): TrimmerDraft {
    // With no video loaded the draft gets an empty path.
    val path = video?.path ?: ""
    return TrimmerDraft(path, rangeStart, rangeEnd, scrollOffset, framePosition, frameOffset)
  }

  override fun setMinRangeLength(minRangeLength: Long) {
    this.minRangeLength = minRangeLength
  }

  /**
   * Fractions are relative to the window: 0.25 and 0.75 of 30000 become 7500 and 22500.
   */
  private fun setRangeFromFractions(startFraction: Float, endFraction: Float) {
    rangeStart = (startFraction * windowLength).roundToLong()
    rangeEnd = (endFraction * windowLength).roundToLong()
  }

  override fun setMaxRangeLength(maxRangeLength: Long) {
    this.maxRangeLength = maxRangeLength
  }

  override fun setFrameCount(frameCount: Int) {
    this.frameCount = frameCount
  }

  override fun setListener(listener: VideoTrimmerView.OnTrimListener) {
    this.listener = listener
  }

  override fun onDragStart() {
    Logger.logVerboseDefault("😀 onDragRangeBarStart()")
    listener?.onTrimStart()
  }

  override fun onDragRange(startFraction: Float, endFraction: Float): Boolean {
    Logger.logVerboseDefault("😀 onDragRangeBar()")
    setRangeFromFractions(startFraction, endFraction)
    // The fields already hold the new values here. Returning false tells the range bar that the
    // span is under the minimum, and the listener is not called.
    if (rangeEnd - rangeStart < minRangeLength) {
      return false
    }
    listener?.onSelectRange(scrolledRangeStart, scrolledRangeEnd)
    return true
  }

  override fun onDragEnd(startFraction: Float, endFraction: Float) {
    Logger.logVerboseDefault("😀 onDragRangeBarEnd()")
    // The final range is reported without the minimum-length check that onDragRange applies.
    setRangeFromFractions(startFraction, endFraction)
    listener?.onSelectRangeEnd(scrolledRangeStart, scrolledRangeEnd)
  }

  override fun onScrollFrames(fraction: Float, frameIndex: Int, frameOffset: Int) {
    Logger.logVerboseDefault("😀 onScrollVideoFrames()")
    if (windowLength == duration) {
      return
    }

      // The fraction is of the whole duration: 0.25 of 60000 gives an offset of 15000 ms.
      scrollOffset = (duration * fraction).roundToLong()
      listener?.onSelectRange(scrolledRangeStart, scrolledRangeEnd)

    // The frame index and offset are only kept so getDraft() can record them.
    this.framePosition = frameIndex
    this.frameOffset = frameOffset
  }

}
