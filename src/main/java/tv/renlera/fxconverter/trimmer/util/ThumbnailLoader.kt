/*
 * Runs as an AsyncTask that builds one thumbnail from a video file at a given time. On the
 * background thread it uses FFPicture at 320x180, rounded down to whole seconds. On the main
 * thread it shows the bitmap in an ImageView, either at once or by fading out, swapping the image
 * and fading back in. The view is held only through a weak reference, so the task does not keep it
 * alive.
 */
package tv.renlera.fxconverter.trimmer.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import android.widget.ImageView
import java.io.File
import java.lang.ref.WeakReference
import tv.renlera.fxconverter.log.Logger
import tv.renlera.medialibrary.FFPicture

/**
 * 썸네일 로더
 */
class ThumbnailLoader constructor(
  view: ImageView,
  /**
   * 썸네일을 추출할 영상 위치 (ms)
   */
  private val timeMs: Long = 0,
  max: Int = 512,
  private val fadeDuration: Long = 0
) : AsyncTask<File?, Void?, Bitmap?>() {

  /**
   * A weak reference lets the ImageView be collected while decoding runs; onPostExecute then does
   * nothing.
   */
  private val viewRef: WeakReference<ImageView>

  /**
   * Only the first file argument is used; an empty or null argument yields no bitmap.
   */
  override fun doInBackground(vararg files: File?): Bitmap? {
    if (files.isEmpty()) return null
    val file = files[0] ?: return null
    val filePath = file.path ?: return null
    val retriever = MediaMetadataRetriever()

    var bitmap: Bitmap? = null
    try {
      Logger.logErrorDefault("Try FFPicture: filePath=$filePath timeMs=${timeMs / 1000}")
      // Integer division drops milliseconds: 3750 ms asks for second 3. Any exception is logged
      // and leaves bitmap null.
      bitmap = FFPicture(filePath).genThumbnailAtSeconds(320, 180, timeMs/1000)
    } catch (e: Exception) {
      Logger.logErrorDefault("Err FFPicture: filePath=$filePath timeMs=${timeMs / 1000}")
      e.printStackTrace()
    } finally {
      runCatching { retriever.release() }
    }

    return bitmap
  }

  override fun onPostExecute(result: Bitmap?) {
    // If the view is gone, or decoding failed, the view is left unchanged.
    val target = viewRef.get() ?: return

    if (result != null) {
      if (fadeDuration == 0L) {
        target.setImageBitmap(result)
      } else {
        // The fade-out listener swaps in the bitmap once alpha reaches 0. Both animators are built
        // unstarted so the set can run them one after the other.
        val hideAnimator = createAlphaAnimator(target,
          1f, 0f,
          duration = fadeDuration,
          listener = createFadeListener(target, result),
          repeatMode = null,
          repeatCount = 0,
          animate = false)

        val showAnimator = createAlphaAnimator(target,
          0f, 1f,
          duration = fadeDuration,
          animate = false)

        val animator = AnimatorSet()
        animator.playSequentially(hideAnimator, showAnimator)
        animator.start()
      }
    }
  }

  private fun createFadeListener(view: ImageView, bitmap: Bitmap): AnimatorListenerAdapter {
    return object : AnimatorListenerAdapter() {
      override fun onAnimationEnd(animation: Animator?) {
        view.setImageBitmap(bitmap)
      }
    }
  }

  init {
    viewRef = WeakReference(view)
  }
}
