/*
 * Provides view helpers: dp-to-pixel conversion and a builder for alpha ObjectAnimators that can
 * be started at once or returned unstarted.
 */
package tv.renlera.fxconverter.trimmer.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator

/**
 * With density 2.0, 8 dp gives 16 px.
 */
fun dpToPx(context: Context, dp: Float): Float {
  return dp * context.resources.displayMetrics.density
}

fun createAlphaAnimator(
  view: View,
  alphaFrom: Float = view.alpha,
  alphaTo: Float,
  duration: Long,
  interpolator: Interpolator = LinearInterpolator(),
  listener: Animator.AnimatorListener? = null,
  repeatMode: Int? = null,
  repeatCount: Int = 0,
  animate: Boolean = true
): Animator {
  val animator = ObjectAnimator.ofFloat(view, "alpha", alphaFrom, alphaTo).apply {
    setDuration(duration)
    interpolator.let {
      setInterpolator(it)
    }
    listener?.let { addListener(it) }
    // repeatCount is applied only when a repeatMode is given.
    repeatMode?.also {
      setRepeatMode(it)
      setRepeatCount(repeatCount)
    }

    // With animate false, the caller starts the animator or places it in a set.
    if (animate)
      start()
  }
  return animator
}
