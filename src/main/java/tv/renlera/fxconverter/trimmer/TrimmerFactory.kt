/*
 * Returns a new VideoTrimmerPresenter per call; @JvmStatic lets Java call it statically.
 */
package tv.renlera.fxconverter.trimmer

object TrimmerFactory {
    @JvmStatic
    fun createPresenter(): VideoTrimmerPresenter {
        return VideoTrimmerPresenter()
    }
}
