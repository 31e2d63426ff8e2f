/*
 * Holds small Kotlin extensions for views, activities, time-unit conversion and RxJava
 * subscriptions. The conversions widen Int to Long before multiplying and truncate toward zero
 * when dividing back to Int. setVisibilityAnimated fades a view in or out and cancels any fade
 * already running. findParentMatching walks up the view tree.
 */
package tv.renlera.fxconverter.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import rx.Subscription
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.model.VideoMetadata

/**
 * Calls callback with 0 up to this minus 1, so zero or a negative receiver runs nothing.
 */
inline fun Int.forEachIndex(callback: (Int) -> Unit) {
    var i = 0
    while (i < this) {
        callback(i)
        ++i
    }
}

/**
 * Contexts that are not activities are ignored, and 0 clears every system UI flag.
 */
fun Context.showSystemUi() {
    (this as? Activity)?.window?.decorView?.systemUiVisibility = 0
}

/**
 * With the sticky immersive flag, the hidden bars reappear only briefly after a swipe from the
 * edge.
 */
fun Context.setImmersiveMode() {
    val flag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

    (this as? Activity)?.window?.decorView?.systemUiVisibility = flag;
}

/**
 * True when the full path ends with FileHelper.secretExtension, compared with case sensitivity.
 */
fun VideoMetadata.isSecretFile(): Boolean {
    return this._fullPath.endsWith(FileHelper.secretExtension)
}



fun Int.secondsToMicros() : Long {
    // The math is done in Long, so 3000 seconds gives 3,000,000,000 micros without Int overflow.
    return this.toLong() * 1000 * 1000
}

fun Int.millisToMicros() : Long {
    return this.toLong() * 1000
}

fun Long.microsToSeconds() : Int{
    // Integer division truncates, so 2,999,999 micros gives 2 seconds. Values beyond the Int range
    // wrap on toInt.
    return (this / 1000 / 1000).toInt()
}

fun Long.microsToMillis() : Int {
    return (this / 1000).toInt()
}

fun Long.millisToSeconds() : Int {
    return (this / 1000).toInt()
}

fun Int.secondsToMillis() : Long {
    return this.toLong() * 1000
}


/**
 * Lets a subscription be written inline as sub addTo composite.
 */
infix fun Subscription.addTo(subscriptions: CompositeSubscription) {
    subscriptions.add(this)
}

fun View.setVisibilityAnimated(visibility: Int, duration: Long, callback: (() -> Unit)? = null) {
    // The view is already in the target state and no fade is running, so it does not fade and the
    // callback is not invoked. A running fade-out still leaves the view VISIBLE; it is cancelled
    // below.
    if (visibility == this.visibility && this.animation?.hasEnded() != false) {
        this.visibility = visibility
        return
    }

    // The old listener is detached before cancelling. Otherwise cancel would fire its
    // onAnimationEnd, apply a stale visibility and invoke the previous callback.
    this.animation?.setAnimationListener(null)
    this.animation?.cancel()
    this.clearAnimation()

    // A zero or negative duration applies the change at once but still invokes the callback.
    if (duration <= 0) {
        this.visibility = visibility
        callback?.invoke()
        return
    }

    lateinit var animation: Animation

    // A fade-in sets VISIBLE first so the view is drawn. A fade-out keeps the view visible until
    // onAnimationEnd hides it.
    if (visibility == View.VISIBLE) {
        animation = AlphaAnimation(0f, 1f)
        this.visibility = visibility
    } else {
        animation = AlphaAnimation(1f, 0f)
    }

    animation.duration = duration

    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
        }

        override fun onAnimationEnd(animation: Animation?) {
            if (visibility != View.VISIBLE) {
                this@setVisibilityAnimated.visibility = visibility
            }
            callback?.invoke()
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }
    })

    this.startAnimation(animation)
}

/**
 * The view itself is never tested. The search starts at the direct parent, moves upward, and
 * returns null once a parent is not a ViewGroup, such as past the root.
 */
fun View.findParentMatching(callback: (View) -> Boolean) : View? {
    val parent = this.parent as? ViewGroup ?: return null

    if (callback(parent)) {
        return parent
    }

    return parent.findParentMatching(callback)
}
