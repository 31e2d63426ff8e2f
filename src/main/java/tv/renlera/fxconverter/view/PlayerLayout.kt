/*
 * Hosts the player's render view inside a frame layout and connects an FxPlayer to an
 * FxPlayerViewModel whose streams drive seeking, zoom, pan, render mode, audio track and
 * controller visibility. play and playFromPosition store the start position, speed, decoder, audio
 * track and render mode in fields, release any current player and call prepareVideo. prepareVideo
 * creates the player on first use, prepares it and inserts a fresh render view, chosen by decode
 * mode, at child index 0. setPlayer builds the view model, and attachPlayer subscribes to it and
 * binds every UiContextAware descendant; detachPlayer clears those subscriptions and unbinds them.
 * The player reports back through the PlaybackView callbacks, and onStop and onResume release and
 * re-prepare it while keeping the saved state in fields.
 */
package tv.renlera.fxconverter.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import kotlinx.android.synthetic.main.layout_player.view.*

import kotlin.math.abs

import rx.subscriptions.CompositeSubscription

import tv.renlera.fxconverter.MyApplication
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.ad.DecoderType
import tv.renlera.fxconverter.ad.NativeAdProvider
import tv.renlera.fxconverter.ad.PlaybackView
import tv.renlera.fxconverter.database.RealmTransactions
import tv.renlera.fxconverter.database.VideoMetadataStore
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.manager.AudioFocusHandler
import tv.renlera.fxconverter.manager.PlaybackController.PlayerState
import tv.renlera.fxconverter.manager.SettingsManager
import tv.renlera.fxconverter.model.NetworkConfig
import tv.renlera.fxconverter.model.VideoMetadata
import tv.renlera.fxconverter.player.FxPlayer
import tv.renlera.fxconverter.player.FxPlayer.ScaleMode
import tv.renlera.fxconverter.util.DeviceInfo
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.util.findParentMatching
import tv.renlera.fxconverter.util.forEachIndex
import tv.renlera.fxconverter.util.microsToSeconds
import tv.renlera.fxconverter.util.secondsToMicros
import tv.renlera.fxconverter.view.gl.VideoGLSurfaceView
import tv.renlera.medialibrary.FFSurfaceView
import tv.renlera.medialibrary.FFSurfaceView.RenderMode

/**
 * Hosts the video render view and binds the player state to its child views.
 */
class PlayerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), PlaybackView {
    /**
     * Null until prepareVideo first creates a player; destroy sets it back to null through
     * setPlayer(null), so the next play builds a new one.
     */
    private var player: FxPlayer? = null
    private var renderView: View? = null
    /**
     * Start position in microseconds handed to prepare; set by play, playFromPosition, onStop and
     * onSeekComplete, and zeroed once the first frame arrives.
     */
    private var playPositionUs = 0L
    /**
     * Decoder requested for the next prepare; prepareVideo sets it to null after use, so later
     * prepares pass null unless play, playFromPosition or onStop set it again.
     */
    private var decoderType: DecoderType? = null

    private var audioFocusHandler: AudioFocusHandler? = null
    /**
     * Trim range in milliseconds from playFromPosition, where -1 means no bound; play leaves both
     * values as they are.
     */
    private var startTimeMs: Long = 0
    private var endTimeMs: Long = 0

    private val subscriptions = CompositeSubscription()
    /**
     * Speed for the next prepare; kept in step with the view model's playbackSpeed stream while
     * attached.
     */
    private var playbackSpeed = 1.0f

    private var renderMode: FFSurfaceView.RenderMode = RenderMode.NORMAL

    /**
     * One-shot flag read by setUiContext to force full mode, then cleared there.
     */
    private var fromPip: Boolean = false
    private var pendingSubPath: String? = null
    /**
     * True from construction and after onStop until onResume finishes; onSeekComplete declines
     * callbacks while it is set.
     */
    private var detached = true
    /**
     * Guards play and playFromPosition against overlapping requests and also drives the
     * groupLoading indicator.
     */
    private var requestPlay: Boolean = false
    /**
     * Keeps attachPlayer from subscribing twice; detachPlayer clears it.
     */
    private var attached: Boolean = false
    /**
     * One-shot value pushed into the next view model by setUiContext and then reset to 0.
     */
    private var audioTrackIndex: Int = 0

    /**
     * Created in setPlayer for every non-null player; attachPlayer and attachChildren dereference
     * it with !!, so it must be set before they run.
     */
    private var uiContext: FxPlayerViewModel? = null

    init {
        setBackgroundColor(Color.parseColor("#ff000000"))

        // append layout
        LayoutInflater.from(context).inflate(R.layout.layout_player, this, true)

        // A clickable view consumes the touches that reach it in onTouchEvent, so they are not
        // passed to views behind the player.
        setClickable(true)
    }

    /**
     * Reverses attachPlayer: gives up audio focus, drops every subscription, unbinds all
     * UiContextAware descendants and the nearest PlayerLayoutMonitor ancestor, and clears
     * attached. The player itself is not released here.
     */
    private fun detachPlayer() {
        Logger.logDebug(TAG, "detachPlayer: ")

        audioFocusHandler?.abandonFocus(context)
        audioFocusHandler = null

        keepScreenOn = false
        // clear unsubscribes everything but keeps the composite usable, so the next attachPlayer
        // can add to it again.
        subscriptions.clear()
        detachChildren(this)

        findParentMatching { it is PlayerLayoutMonitor }?.let { (it as PlayerLayoutMonitor).unbind() }
        attached = false

    }

    /**
     * Runs only while visible and not yet attached; onResume and setPlayer can both call it, and
     * the attached flag makes the second call a no-op.
     */
    private fun attachPlayer() {
        if (visibility == View.VISIBLE && !attached) {
            Logger.logDebug(TAG, "attachPlayer: ")
            attached = true
            with(uiContext!!) {
                keepScreenOn = true
                doubleTapRW.setType(DoubleTapSeekView.SeekDirection.RW)
                doubleTapRW.setInterval(fxPlayer.displaySettings.seekInterval)
                doubleTapFF.setType(DoubleTapSeekView.SeekDirection.FF)
                doubleTapFF.setInterval(fxPlayer.displaySettings.seekInterval)

                // Leaving full mode always resets any zoom.
                fullMode.subscribe {
                    if (!it) resetZoom()
                }.addTo(subscriptions)

                // Leaves full mode first, then destroy hides the layout and releases the player.
                closePlayerClicks.subscribe {
                    Logger.logDebug(TAG, "closePlayer:")
                    if (fullMode() == true) {
                        fullMode.onNext(false)
                    }

                    destroy()
                }.addTo(subscriptions)

                selectedAudioTrack.subscribe {
                    selectAudioTrack(it, player?.currentPosition ?: 0L)
                }.addTo(subscriptions)

                // Replays with the current player's speed, or -1 when there is none, which makes
                // play fall back to the speed setting; playBeginning is true only for metadata
                // whose _playedPercent is 0.
                playRequests.subscribe { metadata ->
                    play(context, metadata, player?.speed
                            ?: -1.0f, null, metadata._playedPercent == 0, RenderMode.NORMAL, 0)
                }.addTo(subscriptions)

                renderMode.subscribe {
                    applyRenderMode()
                }.addTo(subscriptions)

                screenFitType.subscribe {
                    updateRenderLayout()
                }.addTo(subscriptions)

                quickSettingVisible.subscribe {
                    quickSettingView.visibility = if (it) View.VISIBLE else View.GONE
                }.addTo(subscriptions)

                // Any touch hides quick settings and lets the controller toggle itself in AUTO
                // mode.
                touchEvents.subscribe {
                    quickSettingVisible.onNext(false)
                    controllerToggles.onNext(Toggle(Toggle.Visibility.AUTO))
                }.addTo(subscriptions)
                // A double tap first undoes zoom if zoomed and does nothing on a live stream;
                // otherwise the side of the screen picks the seek direction, and position stays -1
                // when the seek view's show() returns false.
                doubleTapEvents.subscribe {
                    player?.let { player ->
                        if (isZoomed()) {
                            resetZoom()
                            return@subscribe
                        }

                        if (player.isLiveStream) {
                            // can't seek
                            return@subscribe
                        }

                        var position = -1
                        // At 30 s with a 10 s seek interval on a 1080-pixel-wide screen, a tap at
                        // rawX above 540 targets 40 and a tap at or below 540 targets 20.
                        if (it.rawX > DeviceInfo.getScreenSize().x / 2) {
                            if (doubleTapFF.show()) {
                                position = player.playPosition.microsToSeconds() + player.displaySettings.seekInterval
                            }
                        } else {
                            if (doubleTapRW.show()) {
                                position = player.playPosition.microsToSeconds() - player.displaySettings.seekInterval
                            }
                        }
                        if (position > -1) {
                            playClicks.onNext(Unit)
                            // Keeps the target inside the video; clampToDuration caps it one
                            // second below the duration.
                            val seekPosition = clampToDuration(position)

                            // Paused states publish seekTo so the UI shows the target before the
                            // asynchronous seek; playing uses seekAndSync; a completed video
                            // restarts through playRequests; any other state ignores the tap.
                            when (player.state) {
                                PlayerState.PAUSE, PlayerState.SEEKING_PAUSE -> {
                                    seekTo.onNext(seekPosition)
                                    player.seekAsync(seekPosition.secondsToMicros())
                                }
                                PlayerState.PLAY -> {
                                    player.seekAndSync(seekPosition.secondsToMicros())
                                }
                                PlayerState.COMPLETE -> {
                                    // reset played time
                                    val metadata = player.metadata
                                    // Zeroing _playedPercent makes the playRequests subscriber
                                    // call play with playBeginning true, so a finished video
                                    // restarts from 0.
                                    metadata._playedPercent = 0
                                    metadata._playedTimeSec = 0

                                    playRequests.onNext(metadata)
                                }
                                else -> {
                                }
                            }
                        }

                    }
                }.addTo(subscriptions)

                // Mirrors the view model's speed into the field that prepareVideo reads.
                playbackSpeed.subscribe {
                    this@PlayerLayout.playbackSpeed = it
                }.addTo(subscriptions)

                // Scales the render view uniformly, then derives the pan bounds from its hit rect
                // after scaling. A 1000-pixel-wide view filling a 1000-pixel layout at scale 2
                // with no translation has a hit rect from -500 to 1500, giving a fence from -500
                // to 500.
                zoom.subscribe {
                    // apply scale
                    renderView?.let { view ->
                        if ((view.scaleX != it) or (view.scaleY != it)) {
                            view.scaleX = it
                            view.scaleY = it

                            val bounds = Rect()
                            view.getHitRect(bounds)

                            val fence = RectF()
                            fence.left = -abs(bounds.right - getWidth() - view.getTranslationX())
                            fence.top = -abs(bounds.bottom - getHeight() - view.getTranslationY())
                            fence.right = abs(bounds.left - view.getTranslationX())
                            fence.bottom = abs(bounds.top - view.getTranslationY())

                            // update translate
                            translate.onNext(translate.value.copy(fence = fence))

                        }
                    }
                }.addTo(subscriptions)

                // Applies the pan position, touching the view only when either axis actually
                // moved.
                translate.subscribe {
                    renderView?.let { view ->
                        val (x, y) = it.position

                        if (view.getTranslationX() != x || view.getTranslationY() != y) {
                            view.setTranslationX(x)
                            view.setTranslationY(y)
                        }
                    }
                }.addTo(subscriptions)

                // Pausing in full mode asks the host for a center ad; the context must implement
                // NativeAdProvider or the cast throws.
                pauseClicks.subscribe {
                    if (fullMode.value) {
                        // check player center ad
                        val ad = (context as NativeAdProvider).getPlayerCenterAd()
                        if (ad != null) {
                            adLoaded.onNext(ad)
                        }
                    }
                }.addTo(subscriptions)

                // Pushed after the subscriptions exist so the screenFitType subscriber lays out
                // the render view straight away.
                screenFitType.onNext(fxPlayer.DisplaySettings().scaleMode)

                // attach view
                attachChildren(this@PlayerLayout)

                // Notifies the nearest ancestor that is a PlayerLayoutMonitor, if any;
                // detachPlayer unbinds the same ancestor.
                this@PlayerLayout.findParentMatching { it is PlayerLayoutMonitor }?.let { (it as PlayerLayoutMonitor).bind(this) }
            }
        }
    }

    /**
     * Null when there is no view model or the stream holds no value; callers compare against true
     * or false explicitly.
     */
    private fun fullMode(): Boolean? {
        return uiContext?.fullMode?.value
    }

    /**
     * remove current renderView
     */
    private fun removeRenderView() {
        (renderView?.parent as? ViewGroup)?.let {
            // Only detaches the view from its parent; the renderView field is kept, and onStop and
            // destroy null it themselves, while prepareVideo replaces it.
            Logger.logDebug(TAG, "remove renderView")
            it.removeView(renderView)
        }
    }

    /**
     * Does nothing until the view model has a render mode. A GL view applies the mode itself;
     * otherwise the mode goes to the player, which is first told to play if it is not already
     * playing.
     */
    private fun applyRenderMode() {
        val value = uiContext?.renderMode?.value ?: return

        val view = renderView
        if (view is VideoGLSurfaceView) {
            view.setRenderMode(value)
        } else {
            if (player?.state != PlayerState.PLAY) {
                player?.play()
            }

            // if not gl, setRenderMode
            player?.setRenderMode(value)
        }
    }

    private fun recordPlayedPosition() {
        player?.metadata?.let {
            // Microseconds become whole seconds by integer division, so 90,500,000 µs becomes 90.
            val position = (player?.currentPosition ?: 0) / 1000000
            val duration = (player?.effectiveDuration ?: 0) / 1000000
            if (position > 0 && duration <= position) {
                val realm = VideoMetadataStore.getRealm()
                val metadata = VideoMetadataStore.updatePlayedPosition(it, position, duration)
                RealmTransactions.runAll(realm, metadata)
                realm.close()
            }
        }
    }

    /**
     * The loading group follows the flag: visible while a request is pending, gone otherwise.
     */
    private fun setRequestPlay(requestPlay: Boolean) {
        this.requestPlay = requestPlay

        if (requestPlay) {
            groupLoading.visibility = View.VISIBLE
        } else {
            groupLoading.visibility = View.GONE
        }
    }

    /**
     * Unbinds and drops the old view model before switching, without releasing the old player. The
     * new view model must be set before attachPlayer, which dereferences it.
     */
    private fun setPlayer(player: FxPlayer?) {
        if (this.player != null) {
            detachPlayer()
            setUiContext(null)
        }

        this.player = player
        player?.let {
            setUiContext(FxPlayerViewModel(player))
            attachPlayer()
        }
    }

    fun pause() {
        player?.pause()
    }

    /**
     * Saves position, decoder, speed and subtitle path before release, so onResume can hand them
     * to prepareVideo; setting detached first makes onSeekComplete decline callbacks while in the
     * background.
     */
    fun onStop() {
        detached = true
        detachPlayer()

        playPositionUs = player?.currentPosition ?: 0
        decoderType = player?.decodeMode
        playbackSpeed = player?.speed ?: 1.0f
        pendingSubPath = player?.subtitlePath

        // Positions are stored in whole seconds, µs / 1000 / 1000. The player object is kept after
        // release so onResume can prepare it again with the saved decoder, speed and subtitle
        // path.
        if (playPositionUs > 0) {
            player?.metadata?.let {
                VideoMetadataStore.setPlayedPosition(it, playPositionUs / 1000 / 1000, player!!.effectiveDuration / 1000 / 1000)
            }
        }
        // The render view is dropped after release, so the next prepareVideo creates a fresh one.
        player?.release()
        removeRenderView()
        renderView = null
        uiContext?.resetZoom()
    }

    override fun onComplete() {
        // With auto next on, a whole video (no trim range) hands on to the next item of the
        // player's list, as the next button does; past the last item only Repeat goes round.
        val next = player?.nextMetadata
        // startTimeMs and endTimeMs at or below 0 mean no trim range. With Repeat set to ALL the
        // list wraps; otherwise auto next applies only while the current item is not the last one.
        if (next != null && startTimeMs <= 0 && endTimeMs <= 0 && SettingsManager.getInstance().getBoolean(context.getString(R.string.setting_auto_next))
                && (uiContext?.loopType?.value == RepeatMode.ALL || player?.metadataList?.last() != player?.metadata)) {
            next._playedPercent = 0
            next._playedTimeSec = 0
            uiContext?.playRequests?.onNext(next)
            return
        }
        // Otherwise replays the same video from the start of the trim range. With startTimeMs -1
        // the range is cleared and playback starts at 0; with the initial 0 it starts at 0 with no
        // end bound.
        player?.metadata?.let { playFromPosition(it, 0, startTimeMs, endTimeMs) }

        // Outside full mode the controller reappears; in full mode the playlist opens and the
        // controller is hidden.
        if (uiContext?.fullMode?.value == false) {
            // show controller
            uiContext?.controllerToggles?.onNext(Toggle(Toggle.Visibility.VISIBLE))
        } else {
            uiContext?.playlistVisible?.onNext(true)
            uiContext?.controllerToggles?.onNext(Toggle(Toggle.Visibility.GONE, 0))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // The new size is only known after the next layout pass, so the listener waits for it,
        // removes itself and runs exactly once.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Get new width and height from updated layout params
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                updateRenderLayout()
            }
        })

    }

    override fun onDetachedFromWindow() {
        // Leaving the window saves the position and releases the player through destroy.
        destroy()
        super.onDetachedFromWindow()
    }

    /**
     * Sizes the render view from the layout size, the video size and the fit mode, and centers it.
     * rwr and rhr are view-to-media ratios: for a 1080x1920 view and a 1920x1080 video, rwr is
     * 0.5625 and rhr about 1.78. NORMAL and FULL give 1080x607, CROP scales by 1.78 to 3413x1920,
     * and FORCE gives 1080x1920.
     */
    fun updateRenderLayout() {
        renderView?.let { view ->
            player?.let { player ->
                var renderWidth = width
                var renderHeight = height

                if ((renderHeight == 0) || (renderWidth == 0)) {
                    // not laid out yet, use the root view size
                    renderWidth = rootView.width
                    renderHeight = rootView.height
                }

                val mediaWidth = player.videoSize.first
                val mediaHeight = player.videoSize.second

                val rwr = renderWidth.toDouble() / mediaWidth.toDouble()
                val rhr = renderHeight.toDouble() / mediaHeight.toDouble()

                // No layout change happens until a fit mode has been published.
                uiContext?.screenFitType?.value?.let {
                    // calculate width & height by fit mode
                    var desiredWidth = when (it) {
                        ScaleMode.NORMAL -> {
                            // keep original size, shrink only when larger than the view.
                            val s = if (rwr < 1 || rhr < 1) (if (rwr < rhr) rwr else rhr) else 1.0
                            (mediaWidth * s).toInt()
                        }
                        ScaleMode.FULL -> {
                            // fit inside the view.
                            val s = if (rwr < rhr) rwr else rhr
                            (mediaWidth * s).toInt()
                        }
                        ScaleMode.CROP -> {
                            // should crop screen
                            val s = if (rhr > 1 || rwr > 1) (if (rwr > rhr) rwr else rhr) else 1.0
                            (mediaWidth * s).toInt()
                        }
                        ScaleMode.FORCE -> {
                            // ignore ratio. stretch
                            renderWidth
                        }
                        else -> 0
                    }
                    var desiredHeight = when (it) {
                        ScaleMode.NORMAL -> {
                            // keep original size, shrink only when larger than the view.
                            val s = if (rwr < 1 || rhr < 1) (if (rwr < rhr) rwr else rhr) else 1.0
                            (mediaHeight * s).toInt()
                        }
                        ScaleMode.FULL -> {
                            // fit inside the view.
                            val s = if (rwr < rhr) rwr else rhr
                            (mediaHeight * s).toInt()
                        }
                        ScaleMode.CROP -> {
                            // should crop screen
                            val s = if (rhr > 1 || rwr > 1) (if (rwr > rhr) rwr else rhr) else 1.0
                            (mediaHeight * s).toInt()
                        }
                        ScaleMode.FORCE -> {
                            // ignore ratio. stretch
                            renderHeight
                        }
                        else -> 0
                    }

                    // fall back to the render size when no size could be calculated
                    if ((desiredWidth == 0) or (desiredHeight == 0)) {
                        desiredWidth = renderWidth
                        desiredHeight = renderHeight
                    }

                    val layoutParams = view.layoutParams
                    layoutParams.width = desiredWidth
                    layoutParams.height = desiredHeight
                    (layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
                    view.setLayoutParams(layoutParams)
                }
            }
        }
    }

    override fun showError(errorMessage: String?) {
        MyApplication.getInstance().showToast(errorMessage)

        // Closes through the view model, which leaves full mode and destroys; this takes effect
        // only while attached, since the subscription exists only then.
        uiContext?.closePlayerClicks?.onNext(Unit)
    }

    override fun onFallbackAudio() {
        // Falling back to the other audio decoder resets speed to 1.0.
        player?.playbackSpeed = 1.0f
        // Tells the UI that audio decoding fell back.
        uiContext?.onAudioDecoderError?.onNext(Unit)
    }

    /**
     * Hides loading, reapplies the chosen audio track at the saved start position and applies the
     * render mode. playPositionUs is then zeroed, since it has been consumed.
     */
    override fun onFirstFrame() {
        setRequestPlay(false)

        if (player != null) {
            uiContext?.selectedAudioTrack?.value?.let {
                selectAudioTrack(it, playPositionUs)
            }
        }

        applyRenderMode()

        playPositionUs = 0
    }

    /**
     * Publishes every state. Audio focus is requested on each PLAY, with the handler created on
     * the first one. For non-local videos, SYNC and SEEK_WAIT show the loading indicator, PLAY,
     * PAUSE and SEEKING_PAUSE hide it, and other states leave it as it is.
     */
    override fun onStateChanged(state: PlayerState) {
        Logger.logDebug(TAG, "onStateChanged : " + state)
        uiContext?.playbackState?.onNext(state)

        if (state == PlayerState.PLAY) {
            if (audioFocusHandler == null) {
                audioFocusHandler = AudioFocusHandler(player)
            }
            audioFocusHandler?.requestFocus(context)
        }

        player?.metadata?.let {
            if (it._fromLocal) {
                // local video, no loading indicator
            } else {
                if (state == PlayerState.SYNC || state == PlayerState.SEEK_WAIT) {
                    setRequestPlay(true)
                } else if (state == PlayerState.PLAY || state == PlayerState.PAUSE || state == PlayerState.SEEKING_PAUSE) {
                    setRequestPlay(false)
                }
            }
        }
    }

    override fun onRenderSizeChanged(width: Int, height: Int, rotationDegree: Int, horizontalFlip: Boolean) {
        // post queues the work on the view's UI thread, after the current callback returns.
        post {
            renderView?.let { view ->
                if (view is VideoGLSurfaceView) {
                    view.setFrameParams(width, height, rotationDegree, horizontalFlip)
                }
                updateRenderLayout()
            }
        }
    }

    /**
     * Fans one metadata change out to three view model streams.
     */
    override fun bindMetadata(videoMetadata: VideoMetadata) {
        Logger.logDebug(TAG, "onVideoChanged : " + videoMetadata)
        uiContext?.metadata?.onNext(videoMetadata)
        uiContext?.videoChanged?.onNext(videoMetadata)
        uiContext?.initSubtitle?.onNext(videoMetadata)
    }

    /**
     * keepModified is false, so an existing player has its modified date updated and is released
     * before preparing.
     */
    private fun playVideo(videoMetadata: VideoMetadata, playBeginning: Boolean) {
        prepareVideo(videoMetadata, playBeginning, false)
        uiContext?.metadataSelected?.onNext(videoMetadata)
    }

    /**
     * Returns without side effects while not visible. The first call stamps the modified date,
     * creates the player with a ratio listener feeding the view model's speed, and attaches it.
     * Later calls with keepModified false update the date in Realm and release the player;
     * keepModified true, from onSeekComplete, skips both.
     */
    private fun prepareVideo(videoMetadata: VideoMetadata, playBeginning: Boolean, keepModified: Boolean) {
        if (visibility != View.VISIBLE) {
            // don't prepare now.
            return
        }

        setRequestPlay(true)

        Logger.logDebug(TAG, "prepareVideo : $videoMetadata $playBeginning $keepModified")

        // Read before setPlayer, because attachPlayer subscribes to the view model's playbackSpeed
        // stream, which writes this field.
        val playbackSpeed = this.playbackSpeed
        val currentPlayer = player
        if (currentPlayer == null) {
            VideoMetadataStore.setModifiedDate(videoMetadata, System.currentTimeMillis())
            val newPlayer = FxPlayer(videoMetadata)
            newPlayer.ratioListener = object : FxPlayer.RatioListener {
                override fun onRatioChanged(ratio: Float) {
                    uiContext?.playbackSpeed?.onNext(ratio)
                }
            }
            setPlayer(newPlayer)
        } else if (!keepModified) {
            val realm = VideoMetadataStore.getRealm()
            val manage = VideoMetadataStore.updateModifiedDate(videoMetadata, System.currentTimeMillis())
            RealmTransactions.runAll(realm, manage)
            realm.close()
            currentPlayer.release()
        }
        player?.let { player ->
            // set play source
            player.prepare(videoMetadata, this, playBeginning, playPositionUs, playbackSpeed, decoderType, startTimeMs, endTimeMs)

            // HWP and HW render into a GL view when the developer setting is on, otherwise into a
            // plain SurfaceView; SW uses FFSurfaceView; any other mode gets no render view.
            if (player.decodeMode == DecoderType.HWP || player.decodeMode == DecoderType.HW) {
                if (SettingsManager.getInstance().getBoolean(MyApplication.getInstance().getString(R.string.setting_dev_enable_opengl_render))) {
                    Logger.logDebug(TAG, "add FipeSurfaceView")
                    // When the GL view invokes this lambda while the layout is attached, HW moves
                    // to the FX path with Exo marked unavailable, and HWP moves to the software
                    // decoder.
                    val surfaceView = VideoGLSurfaceView(context, {
                        if (this@PlayerLayout.isAttachedToWindow) {
                            if (player.decodeMode == DecoderType.HW) {
                                player.setExoAvailable(false)
                                player.switchToFX()
                            } else {
                                player.switchToSwDecoder()
                            }
                        }
                    })
                    surfaceView.setSurfaceCallback(player.surfaceCallback)

                    renderView = surfaceView
                } else {
                    Logger.logDebug(TAG, "add SurfaceView")
                    val surfaceView = SurfaceView(context)
                    val holder = surfaceView.holder
                    holder.addCallback(player.surfaceCallback)
                    renderView = surfaceView
                }
            } else if (player.decodeMode == DecoderType.SW) {
                // FFmpeg surface view
                Logger.logDebug(TAG, "add FFSurfaceView")
                val surfaceView = FFSurfaceView(context)
                surfaceView.addCallback(player.surfaceCallback)
                renderView = surfaceView
            } else {
                Logger.logDebug(TAG, "add null")
                renderView = null
            }
            renderView?.let {
                // Index 0 places the render view beneath the inflated controls.
                addView(it, 0)
            }
        }
        decoderType = null // reset specific type
    }

    /**
     * Returning false declines the callback in the background or while hidden. Otherwise a
     * positive position is kept and the same metadata is prepared again with keepModified true. An
     * existing render view is removed first, and prepare is delayed by 1000 ms.
     */
    override fun onSeekComplete(position: Long, playBeginning: Boolean): Boolean {
        if (detached) {
            // ignore callback in to background..
            // and prevent to call prepare() while background.
            return false
        }
        if (visibility != View.VISIBLE) {
            return false
        }

        player?.let {
            if (position > 0) {
                playPositionUs = position
            }

            Logger.logDebug(TAG, "switchMode : " + playPositionUs)
            if (renderView == null) {
                // set source directly
                prepareVideo(it.metadata, playBeginning, true)
            } else {
                removeRenderView()
                postDelayed({ prepareVideo(it.metadata, playBeginning, true) }, 1000)
            }
        }
        return true
    }

    override fun onProgress(durationUs: Long, positionUs: Long) {
        // Wraps both values in one Progress event for the UI.
        uiContext?.progress?.onNext(Progress(durationUs, positionUs))
    }

    override fun getRenderView(): View? {
        return renderView
    }

    fun enterPip(context: Context, pipBundle: PipBundle) {
        this.fromPip = pipBundle.toFullMode
        // fromPip takes effect at the next setUiContext, which runs only when prepareVideo creates
        // a player.
        play(context, pipBundle.videoMetadata, pipBundle.speed, pipBundle.decoderType, pipBundle.playBeginning, pipBundle.renderMode, pipBundle.audioIndex, pipBundle.networkConfig)
    }

    fun play(context: Context, videoMetadata: VideoMetadata, playbackSpeed: Float, decoder: DecoderType?, playBeginning: Boolean, renderMode: RenderMode, audioIndex: Int, config: NetworkConfig? = null) {
        // requestPlay stays true from prepareVideo until the player reports a settled state,
        // onFirstFrame runs or destroy runs. Calls made in between are dropped.
        if (requestPlay) {
            Logger.logWarning(TAG, "Already Requested. Skip.")
            return
        }
        keepScreenOn = true
        visibility = View.VISIBLE

        // Resumes from the saved seconds when the caller does not force the beginning, the
        // continue setting is on and the video is not finished; 42 s becomes 42,000,000 µs.
        if (!playBeginning && SettingsManager.getInstance().getBoolean(context.getString(R.string.setting_continue)) && videoMetadata._playedPercent < 100) {
            playPositionUs = videoMetadata._playedTimeSec * 1000 * 1000
        } else {
            videoMetadata._playedTimeSec = 0
            videoMetadata._playedPercent = 0
            playPositionUs = 0
        }
        // A speed at or below 0, such as the -1 from playRequests, falls back to the saved speed
        // setting.
        this.playbackSpeed = if (playbackSpeed > 0.0f) playbackSpeed else SettingsManager.getInstance().getFloat(context.getString(R.string.setting_speed))
        // With no decoder given, HWP is requested.
        this.decoderType = decoder ?: DecoderType.HWP
        this.audioTrackIndex = audioIndex
        this.renderMode = renderMode

        // Must run before release because it reads the current player's currentPosition and
        // effectiveDuration.
        recordPlayedPosition()
        player?.release()
        removeRenderView()
        playVideo(videoMetadata, true)
    }

    /**
     * startTime and endTime are in milliseconds, and the start becomes the position in
     * microseconds. For startTime 5000, an endTime of 5800 is within 1000 ms of the start, so
     * endTimeMs becomes -1, while 20000 is kept. A negative startTime clears the range and starts
     * from 0.
     */
    fun playFromPosition(videoMetadata: VideoMetadata, audioIndex: Int, startTime: Long, endTime: Long) {
        if (requestPlay) {
            Logger.logWarning(TAG, "Already Requested. Skip.")
            return
        }
        keepScreenOn = true
        visibility = View.VISIBLE

        if (startTime >= 0) {
            startTimeMs = startTime
            playPositionUs = startTime * 1000
            endTimeMs = if (endTime <= startTime + 1000) -1 else endTime
        } else {
            videoMetadata._playedTimeSec = 0
            videoMetadata._playedPercent = 0
            playPositionUs = 0

            startTimeMs = -1
            endTimeMs = -1
        }
        // Unlike play, speed, decoder and render mode always return to their defaults here.
        playbackSpeed = 1.0f
        decoderType = DecoderType.HWP
        audioTrackIndex = audioIndex
        renderMode = FFSurfaceView.RenderMode.NORMAL

        recordPlayedPosition()
        player?.release()
        removeRenderView()
        playVideo(videoMetadata, true)
    }

    fun currentVideo() : VideoMetadata? {
        return player?.metadata
    }


    /**
     * Hides the layout, saves the position in whole seconds, releases the player and sets it to
     * null, and clears requestPlay so the next play call is accepted.
     */
    fun destroy() {
        Logger.logDebug(TAG, "destroy:")

        visibility = View.GONE
        quickSettingView.visibility = View.GONE
        player?.let {
            VideoMetadataStore.setPlayedPosition(it.metadata, it.currentPosition.microsToSeconds().toLong(), it.effectiveDuration.microsToSeconds().toLong())
            it.release()
        }
        setPlayer(null)
        removeRenderView()
        renderView = null
        setRequestPlay(false)
    }

    fun isPlaying(): Boolean {
        return (uiContext?.fxPlayer?.state == PlayerState.PLAY)
    }

    private fun clampToDuration(seekPosition: Int): Int {
        player?.let {
            return if (it.effectiveDuration.microsToSeconds() > 0) {
                // The upper bound is one second below effectiveDuration in whole seconds. If it
                // converts to 125, the largest allowed target is 124. The lower bound is always 0.
                seekPosition.coerceIn(0, (it.effectiveDuration.microsToSeconds()) - 1)
            } else {
                // prevent over seek
                seekPosition.coerceIn(0, Int.MAX_VALUE)
            }
        }
        // With no player, only negative values change, becoming 0.
        return seekPosition.coerceIn(0, Int.MAX_VALUE)
    }

    private fun selectAudioTrack(index: Int, position: Long) {
        val player = player ?: return
        // Skipped for HW decoding and when index already equals audioTrackIndex. The seek that
        // follows runs only for a positive position.
        if (player.decodeMode != DecoderType.HW && player.audioTrackIndex != index) {
            player.selectAudioTrack(index)
            if (position > 0) {
                player.seekAndSync(position)
            }
        }
    }

    /**
     * Walks the whole tree depth first, also descending into UiContextAware views that are
     * themselves view groups.
     */
    private fun detachChildren(viewGroup: ViewGroup) {
        viewGroup.childCount.forEachIndex { i ->
            val child = viewGroup.getChildAt(i)
            if (child is UiContextAware) {
                child.unbind()
            }
            if (child is ViewGroup) {
                detachChildren(child)
            }
        }
    }

    /**
     * Mirrors detachChildren and requires uiContext to be set.
     */
    private fun attachChildren(viewGroup: ViewGroup) {
        viewGroup.childCount.forEachIndex { i ->
            val child = viewGroup.getChildAt(i)
            if (child is UiContextAware) {
                child.bind(uiContext!!)
            }
            if (child is ViewGroup) {
                attachChildren(child)
            }
        }
    }

    /**
     * Landscape or a pending PiP forces full mode; both sides of or are evaluated. The one-shot
     * audio track and render mode go to the new view model and are then reset, so they apply to
     * only one view model, and they are reset even when null is passed.
     */
    private fun setUiContext(uiContext: FxPlayerViewModel?) {
        this.uiContext = uiContext
        if (DeviceInfo.isPortrait().not() or fromPip) {
            uiContext?.fullMode?.onNext(true)
        }
        this.uiContext?.selectedAudioTrack?.onNext(audioTrackIndex)
        this.uiContext?.renderMode?.onNext(renderMode)

        audioTrackIndex = 0
        renderMode = RenderMode.NORMAL
        fromPip = false
    }

    /**
     * Reattaches bindings. An initialized player resumes; one released by onStop gets its pending
     * subtitle restored and is prepared again. Because detached is still true after onStop at that
     * point, playBeginning is false, and detached is cleared only afterwards.
     */
    fun onResume() {
        player?.let {
            attachPlayer()

            if (it.isInitialized) {
                if (it.metadata != null) {
                    it.resume()
                }
            } else {
                pendingSubPath?.let { subtitlePath ->
                    it.metadata.defaultSubPath = subtitlePath
                    pendingSubPath = null
                }
                playVideo(it.metadata, detached.not())
            }
        }
        detached = false
    }

    companion object {
        private const val TAG = "PlayerLayout"
    }
}
