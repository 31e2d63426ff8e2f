package tv.renlera.fxconverter.trimmer

object TrimmerFactory {
    @JvmStatic
    fun createDraft(): VideoTrimmerPresenter {
        return VideoTrimmerPresenter()
    }
}
