/*
 * Holds the player screen's state and events as Rx subjects that views and the player logic share.
 * Each state field is a BehaviorSubject seeded with a default, so a new subscriber gets the latest
 * value at once, and reading value is never empty. Event fields are PublishSubjects, so a
 * subscriber only sees emissions made after it subscribed. Zoom is the only state changed here:
 * isZoomed reads the zoom subject, and resetZoom writes both zoom and translate.
 */
package tv.renlera.fxconverter.view

import android.graphics.RectF
import android.view.MotionEvent
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.manager.PlaybackController
import tv.renlera.fxconverter.model.FxNativeAd
import tv.renlera.fxconverter.model.VideoMetadata
import tv.renlera.fxconverter.player.FxPlayer
import tv.renlera.medialibrary.FFSurfaceView

class FxPlayerViewModel(val fxPlayer: FxPlayer) {
    /**
     * The seed IDLE is what a view shows before any playback state is pushed.
     */
    val playbackState: BehaviorSubject<PlaybackController.PlayerState> =
            BehaviorSubject.create(PlaybackController.PlayerState.IDLE)
    val progress = BehaviorSubject.create(Progress(0L, 0L))
    val position = BehaviorSubject.create(0)
    val metadata = BehaviorSubject.create(VideoMetadata())
    val fullMode = BehaviorSubject.create(false)
    val selectedAudioTrack = BehaviorSubject.create(0)
    val renderMode = BehaviorSubject.create(FFSurfaceView.RenderMode.NORMAL)
    val controlsVisible = BehaviorSubject.create(false)
    val screenFitType = BehaviorSubject.create(FxPlayer.ScaleMode.FULL)
    val controllerInset = BehaviorSubject.create(0 to false)
    val controllerShown = BehaviorSubject.create(false)
    val translate = BehaviorSubject.create(Translate())
    val zoom = BehaviorSubject.create(1F)
    val playbackSpeed = BehaviorSubject.create(1F)
    val playlistIconRes = BehaviorSubject.create(R.drawable.selector_player_list)
    val loopType = BehaviorSubject.create(RepeatMode.NONE)
    val isLock = BehaviorSubject.create(false)

    //event
    val seekTo = PublishSubject.create<Int>()
    val controllerToggles = PublishSubject.create<Toggle>()
    val adClicks = PublishSubject.create<Toggle>()
    val playClicks = PublishSubject.create<Unit>()
    val closePlayerClicks = PublishSubject.create<Unit>()
    val playRequests = PublishSubject.create<VideoMetadata>()
    val playlistVisible = PublishSubject.create<Boolean>()
    val metadataSelected = PublishSubject.create<VideoMetadata>()
    val quickSettingVisible = PublishSubject.create<Boolean>()
    val touchEvents = PublishSubject.create<MotionEvent>()
    val doubleTapEvents = PublishSubject.create<MotionEvent>()
    val gestureEvents = PublishSubject.create<Gesture>()
    val seekOffset = PublishSubject.create<Pair<Boolean, Int>>()
    val onAudioDecoderError = PublishSubject.create<Unit>()
    val pauseClicks = PublishSubject.create<Unit>()
    val adLoaded = PublishSubject.create<FxNativeAd>()
    val closeAdClicks = PublishSubject.create<Unit>()
    val subtitleEditMode = PublishSubject.create<Boolean>()
    val videoChanged = PublishSubject.create<VideoMetadata>()
    val initSubtitle = PublishSubject.create<VideoMetadata>()

    private val zoomResetClicks = PublishSubject.create<Unit>()
    private val resetCurrentPlayItem = PublishSubject.create<Unit>()

    /**
     * Compares exactly with 1F, so any scale other than exactly 1, such as 1.0001F, counts as
     * zoomed. resetZoom emits exactly 1F, so this is false after a reset.
     */
    fun isZoomed() = zoom.value != 1F

    fun resetZoom() {
        // Zoom is emitted before translate, so a zoom subscriber that reads translate.value during
        // this emission still sees the old pan.
        zoom.onNext(1F)
        // Position and fence are cleared together with the zoom reset, so a stale pan cannot apply
        // at scale 1. copy keeps the other Translate fields.
        translate.onNext(translate.value.copy(position = 0F to 0F, fence = RectF()))
    }
}
