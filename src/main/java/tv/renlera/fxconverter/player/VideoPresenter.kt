/*
 * Plays one local video file through ExoPlayer and feeds its state back to a PlayerControl. The
 * constructor builds the player and reads duration and rotation with MediaMetadataRetriever.
 * prepare then binds a Surface, loads the file, and optionally seeks and starts. Player.Listener
 * callbacks turn ExoPlayer events into PlayerState values, microsecond durations and render
 * parameters on the listener. The first rendered frame starts a 500 ms position ticker. Each
 * callback first checks that the listener exists and is initialized, and calls release otherwise,
 * which ends the presenter for good.
 */
package tv.renlera.fxconverter.player

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.Surface
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.video.VideoSize
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.FileDataSource
import java.io.File
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import tv.renlera.fxconverter.MyApplication
import tv.renlera.fxconverter.ad.DecoderType
import tv.renlera.fxconverter.ad.PlayerControl
import tv.renlera.fxconverter.log.CrashLog
import tv.renlera.fxconverter.log.Logger.logDebugDefault
import tv.renlera.fxconverter.log.Logger.logException
import tv.renlera.fxconverter.manager.PlaybackController.PlayerState

class VideoPresenter(private var listener: PlayerControl?): Player.Listener {

    /**
     * Nulled by release. After that, every player call here becomes a no-op through the safe
     * calls.
     */
    private var player: ExoPlayer? = null

    /**
     * Non-null only while the position ticker runs. The null check in onRenderedFirstFrame keeps
     * at most one ticker alive.
     */
    private var progressSubscription: Subscription? = null

    /**
     * Duration in milliseconds as read by the retriever, or null if extraction failed. It is used
     * only when the player reports no duration.
     */
    private var retrieverDuration: Long? = null

    /**
     * Rotation in degrees from the file's metadata, or null. It is compared with ExoPlayer's
     * unapplied rotation in onVideoSizeChanged.
     */
    private var rotationDegrees: Int? = null

    init {
        player =
            ExoPlayer.Builder(MyApplication.getInstance()).build()

        logDebugDefault("init")

        val mmr = MediaMetadataRetriever()

        try {
            mmr.run {
                // Any exception here is logged, including the one from listener!! when the
                // listener is null or a number that fails to parse. Whatever was not yet read
                // stays null.
                setDataSource(listener!!.getMetadata().`realmGet$_fullPath`())
                retrieverDuration = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
                rotationDegrees = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt()
            }
        } catch (e: Exception) {
            logException(e)
        } finally {
            // The release sits in finally, so the retriever is freed on both success and failure.
            mmr.release()
        }

        player?.run {
            // NEXT_SYNC makes seeks land on the first sync frame at or after the target.
            setSeekParameters(SeekParameters.NEXT_SYNC)
            addListener(this@VideoPresenter)
        }
    }

    private fun isListenerInitialized() = listener != null && listener?.isInitialized() == true

    fun pause() {
        player?.run {
            // playWhenReady is set false only while it is true. play() is the inverse.
            if (playWhenReady) playWhenReady = false
        }
    }

    fun play() {
        player?.run {
            if (!playWhenReady) playWhenReady = true
        }
    }

    fun release() {
        logDebugDefault("release")
        // The ticker is unsubscribed first so that no tick runs against a torn-down player.
        progressSubscription?.unsubscribe()
        player?.run {
            // Mirrors the registration from init.
            removeListener(this@VideoPresenter)
            stop()
            clearVideoSurface()
            release()
        }
        player = null
        // With the listener gone, isListenerInitialized is false. Any callback still arriving
        // calls release again, which then only logs.
        listener = null
        progressSubscription = null
    }

    override fun onPositionDiscontinuity(reason: Int) {
        when {
            isListenerInitialized() -> when {
                // After a discontinuity such as a finished seek, the state goes back to PLAY or
                // PAUSE according to playWhenReady.
                player?.playWhenReady == true -> listener!!.setState(PlayerState.PLAY)
                else -> listener!!.setState(PlayerState.PAUSE)
            }
            else -> release()
        }
    }

    fun getListener() = listener

    override fun onPlayerError(error: PlaybackException) {
        logException(error)
        when {
            isListenerInitialized() -> {
                // Any playback error marks ExoPlayer unavailable, and the listener switches to the
                // FX player.
                listener?.setExoAvailable(false)
                listener?.switchToFX()
            }
            else -> release()
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when {
            isListenerInitialized() -> {
                // Buffering (2) leaves the listener's state unchanged, so a SEEKING state lasts
                // until ready, a discontinuity or a rendered frame.
                when (playbackState) {
                    1 -> {
                        logDebugDefault("Exo onPlayerStateChanged : STATE_IDLE")
                        listener?.setState(PlayerState.PAUSE)
                    }

                    2 -> {
                        logDebugDefault("Exo onPlayerStateChanged : STATE_BUFFERING")
                    }

                    3 -> {
                        logDebugDefault("Exo onPlayerStateChanged : STATE_READY")
                        listener?.setState(when {
                            playWhenReady -> PlayerState.PLAY
                            else -> PlayerState.PAUSE
                        })
                    }

                    4 -> {
                        logDebugDefault("Exo onPlayerStateChanged : STATE_ENDED")
                        // On its next tick the ticker sees COMPLETE, pins the position to the
                        // effective duration and stops.
                        listener?.setState(PlayerState.COMPLETE)
                    }

                    else -> Unit
                }
            }
            else -> release()
        }
    }

    override fun onRenderedFirstFrame() {
        logDebugDefault("onRenderedFirstFrame")
        when {
            isListenerInitialized() -> {

                // Records the formats actually being decoded. The decoder type is always recorded
                // as HW in this class.
                CrashLog.run {
                    setCustomKey("decoderType", DecoderType.HW.name)
                    setCustomKey("videoCodec", player?.videoFormat?.sampleMimeType)
                    setCustomKey("audioCodec", player?.audioFormat?.sampleMimeType)
                    setCustomKey("channelCount", player?.audioFormat?.channelCount?.toString())
                    setCustomKey("frameRate", player?.videoFormat?.frameRate?.toString())
                    setCustomKey("sampleRate", player?.audioFormat?.sampleRate?.toString())
                    setCustomKey("audioBitrate", player?.audioFormat?.bitrate?.toString())
                    setCustomKey("videoBitrate", player?.videoFormat?.bitrate?.toString())
                }

                when {
                    // Durations are filled only while either listener value is zero or negative,
                    // so a later first frame does not overwrite durations already known.
                    listener?.getEffectiveDuration()!! <= 0 || listener?.getDuration()!! <= 0 -> {
                        listener?.run {
                            onFirstFrame()

                            // Both values below come from the player's duration. When it is null
                            // or the unknown marker, the MediaMetadataRetriever duration in ms is
                            // used instead.
                            // For example, 90,000 ms × 1000 gives 90,000,000. If the retriever
                            // failed, the value is 0.
                            val videoDurationUs = player?.duration
                            // -9223372036854775807 marks an unknown duration
                            if (videoDurationUs != -9223372036854775807L && videoDurationUs != null) {
                                // Both setters receive the same microsecond value.
                                setDurationOverride(videoDurationUs * 1000)
                                setDuration(videoDurationUs * 1000)
                            } else {
                                setDurationOverride(retrieverDuration?.times(1000) ?: 0L)
                                setDuration(retrieverDuration?.times(1000) ?: 0L)
                            }

                            logDebugDefault("onRenderedFirstFrame : audioDuration ${getEffectiveDuration()} / videoDurationUs ${getDuration()} / retrieverDuration $retrieverDuration")
                        }
                    }
                }

                // A ticker that has stopped, after COMPLETE or a lost listener, is started again
                // on the next rendered frame.
                if (progressSubscription == null) {
                    // Ticks every 500 ms on the main thread. After COMPLETE the position is pinned
                    // to the effective duration; otherwise it is currentPosition × 1000, or 0
                    // once the player is gone.
                    progressSubscription = Observable.interval(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object: Action1<Long?> {
                            override fun call(integer: Long?) {
                                // The listener is read on each tick because release may clear it
                                // between ticks. In that case no position is set, isComplete is
                                // false and the ticker stops below.
                                val isComplete = getListener()?.getState() == PlayerState.COMPLETE

                                getListener()?.setCurrentPosition(when {
                                    // The !! is reached only when the state is COMPLETE, which
                                    // requires a non-null listener.
                                    isComplete -> getListener()!!.getEffectiveDuration()
                                    else -> player?.run {
                                        // For example, a currentPosition of 1,500 ms becomes
                                        // 1,500,000.
                                        currentPosition * 1000
                                    } ?: 0L
                                })

                                when {
                                    !isListenerInitialized()
                                            || isComplete -> {
                                        // Resetting the field to null lets the next rendered frame
                                        // start a new ticker.
                                        progressSubscription?.unsubscribe()
                                        progressSubscription = null
                                    }
                                }
                            }
                        }, ErrorAction())
                }

                when {
                    // A rendered frame ends a pending seek. SEEKING or SEEKING_PAUSE becomes PLAY
                    // or PAUSE according to playWhenReady.
                    listener?.getState() == PlayerState.SEEKING
                            || listener?.getState() == PlayerState.SEEKING_PAUSE -> {
                        when {
                            player?.playWhenReady == true -> listener?.setState(PlayerState.PLAY)
                            else -> listener?.setState(PlayerState.PAUSE)
                        }
                    }
                }
            }
            else -> release()
        }
    }

    /**
     * Unpacks the VideoSize into the overload below.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) = onVideoSizeChanged(videoSize.width,
        videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio)

    fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        when {
            isListenerInitialized() -> {
                // isRotated is true when ExoPlayer still has to rotate but the frame's shape
                // disagrees with the metadata rotation. For example, unapplied 90 with a 1920×1080
                // frame and metadata 0 gives true, while metadata 90 gives false. A null metadata
                // rotation counts as disagreeing, and other unapplied values give false.
                val isRotated = when (unappliedRotationDegrees) {
                    90, 270 -> when {
                        width > height -> {
                            rotationDegrees != 90 && rotationDegrees != 270
                        }
                        else -> false
                    }
                    0, 180 -> when {
                        width < height -> {
                            rotationDegrees != 0 && rotationDegrees != 180
                        }
                        else -> false
                    }
                    else -> false
                }

                logDebugDefault(
                    "onVideoSizeChanged : $width / $height / $unappliedRotationDegrees / $pixelWidthHeightRatio / $rotationDegrees" +
                            "}"
                )
                listener?.setRenderParams(
                    width,
                    height,
                    unappliedRotationDegrees,
                    isRotated
                )
            }
            else -> release()
        }
    }

    /**
     * Serves as the ticker's onError handler, so a failing tick is only logged.
     */
    class ErrorAction: Action1<Throwable> {
        override fun call(error: Throwable?) {
            logException(error)
        }
    }

    fun prepare(surface: Surface, playWhenReady: Boolean, startPosition: Long) {
        player?.run {
            val metadata = listener?.getMetadata()

            logDebugDefault("prepare - $metadata")

            // The path from the listener's metadata is read straight from disk through
            // FileDataSource.
            val videoSource = ProgressiveMediaSource.Factory(FileDataSource.Factory())
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(File(metadata!!.`realmGet$_fullPath`()))))

            setVideoSurface(surface)
            prepare(videoSource)

            when {
                // startPosition is in microseconds, like seekTo's argument. force skips the state
                // check, because no PLAY or PAUSE state exists yet. Zero or a negative value
                // starts from the beginning.
                startPosition > 0 -> seekTo(startPosition, true)
            }

            when {
                playWhenReady -> play()
                else -> pause()
            }
        }
    }

    @JvmOverloads
    fun seekTo(positionUs: Long, force: Boolean = false) {
        when {
            listener != null -> {

                when {
                    // positionUs is divided by 1000 before seeking. For example, 5,000,000 becomes
                    // 5,000.
                    force -> player?.seekTo(positionUs / 1000)

                    // Without force, a seek is accepted only in PLAY or PAUSE. While SEEKING,
                    // COMPLETE or any other state is set, it is ignored, so a second seek is
                    // dropped until the first one settles.
                    listener?.getState() == PlayerState.PLAY
                            || listener?.getState() == PlayerState.PAUSE -> {
                        logDebugDefault("seekTo : $positionUs")
                        player?.seekTo(positionUs / 1000)

                        when {
                            // The state returns to PLAY or PAUSE when the discontinuity arrives or
                            // a frame renders.
                            player?.playWhenReady == true -> listener?.setState(PlayerState.SEEKING)
                            else -> listener?.setState(PlayerState.SEEKING_PAUSE)
                        }

                    }
                }
            }
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        player?.run {
            // The single-argument PlaybackParameters keeps pitch at 1, so 2.0 doubles the speed
            // without raising the pitch.
            setPlaybackParameters(PlaybackParameters(speed))
        }
    }
}
