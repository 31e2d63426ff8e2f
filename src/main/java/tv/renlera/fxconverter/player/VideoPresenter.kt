package tv.renlera.fxconverter.player

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.Surface
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.d0
import com.google.android.exoplayer2.e0
import com.google.android.exoplayer2.k0
import com.google.android.exoplayer2.l0
import com.google.android.exoplayer2.video.n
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

class VideoPresenter(private var listener: PlayerControl?): n, e0.b_2 {

    private var player: l0? = null

    private var progressSubscription: Subscription? = null

    private var retrieverDuration: Long? = null

    private var rotationDegrees: Int? = null

    init {
        player =
            com.google.android.exoplayer2.t.b(MyApplication.getInstance())

        logDebugDefault("init")

        val mmr = MediaMetadataRetriever()

        // A null listener, or a value that is not a number, throws inside this try. It is only
        // logged, and the duration and rotation stay null.
        try {
            mmr.run {
                setDataSource(listener!!.getMetadata().`realmGet$_fullPath`())
                retrieverDuration = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
                rotationDegrees = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt()
            }
        } catch (e: Exception) {
            logException(e)
        } finally {
            // The retriever is released whether or not extraction succeeded.
            mmr.release()
        }

        player?.run {
            a(k0.d)
            a(this@VideoPresenter as n)
            a(this@VideoPresenter as e0.b_2)
        }
    }

    /**
     * Every callback below calls release() once the listener is gone or reports it is not
     * initialized.
     */
    private fun isListenerInitialized() = listener != null && listener?.isInitialized() == true

    fun pause() {
        player?.run {
            // b(false) runs only while n() is true. play() is the inverse.
            if (n()) b(false)
        }
    }

    fun play() {
        player?.run {
            if (!n()) b(true)
        }
    }

    fun release() {
        logDebugDefault("release")
        // The timer is stopped first so no tick runs against the player while it is torn down.
        progressSubscription?.unsubscribe()
        player?.run {
            // Mirrors the two a(...) registrations from init with b(...), in reverse order.
            b(this@VideoPresenter as e0.b_2)
            b(this@VideoPresenter as n)
            i()
            j()
            q()
        }
        // All fields end null, so repeated release() calls from later callbacks do nothing.
        player = null
        listener = null
        progressSubscription = null
    }

    override fun b() {
        when {
            isListenerInitialized() -> when {
                player?.n() == true -> listener!!.setState(PlayerState.PLAY)
                else -> listener!!.setState(PlayerState.PAUSE)
            }
            else -> release()
        }
    }

    fun getListener() = listener

    override fun a(error: ExoPlaybackException?) {
        logException(error)
        when {
            isListenerInitialized() -> {
                listener?.setRepeat(false)
                listener?.isSeeking()
            }
            else -> release()
        }
    }

    override fun a(playWhenReady: Boolean, playbackState: Int) {
        when {
            isListenerInitialized() -> {
                // Codes 1 to 4 follow the logged names. Other values are ignored.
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
                        listener?.setState(PlayerState.COMPLETE)
                    }

                    else -> Unit
                }
            }
            else -> release()
        }
    }

    override fun a() {
        logDebugDefault("onRenderedFirstFrame")
        when {
            isListenerInitialized() -> {

                CrashLog.run {
                    setCustomKey("decoderType", DecoderType.HW.name)
                    setCustomKey("videoCodec", player?.p()?.m)
                    setCustomKey("audioCodec", player?.l()?.m)
                    setCustomKey("channelCount", player?.l()?.z?.toString())
                    setCustomKey("frameRate", player?.p()?.t?.toString())
                    setCustomKey("sampleRate", player?.l()?.A?.toString())
                    setCustomKey("audioBitrate", player?.l()?.i?.toString())
                    setCustomKey("videoBitrate", player?.p()?.i?.toString())
                }

                when {
                    listener?.getBufferedPosition()!! <= 0 || listener?.getCurrentPosition()!! <= 0 -> {
                        listener?.run {
                            stop()

                            // Both values below come from m(). When it is null or the unknown
                            // marker, the MediaMetadataRetriever duration in ms is used instead.
                            // For example, 90,000 ms × 1000 gives 90,000,000. If the retriever
                            // failed, the value is 0.
                            val videoDurationUs = player?.m()
                            // -9223372036854775807 marks an unknown duration
                            if (videoDurationUs != -9223372036854775807L && videoDurationUs != null) {
                                setSubtitleDelay(videoDurationUs * 1000)
                                setStartPosition(videoDurationUs * 1000)
                            } else {
                                setSubtitleDelay(retrieverDuration?.times(1000) ?: 0L)
                                setStartPosition(retrieverDuration?.times(1000) ?: 0L)
                            }

                            logDebugDefault("onRenderedFirstFrame : audioDuration ${getBufferedPosition()} / videoDurationUs ${getCurrentPosition()} / retrieverDuration $retrieverDuration")
                        }
                    }
                }

                // The null check stops repeated first-frame callbacks from starting a second
                // timer. The field is cleared when the timer stops, so a later first frame can
                // start it again.
                if (progressSubscription == null) {
                    // Ticks every 500 ms on the main thread. After COMPLETE the offset is pinned
                    // to the buffered position; otherwise it is g() × 1000, or 0 once the player
                    // is gone.
                    progressSubscription = Observable.interval(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object: Action1<Long?> {
                            override fun call(integer: Long?) {
                                val isComplete = getListener()?.getState() == PlayerState.COMPLETE

                                getListener()?.setTimeOffset(when {
                                    isComplete -> getListener()!!.getBufferedPosition()
                                    else -> player?.run {
                                        g() * 1000
                                    } ?: 0L
                                })

                                when {
                                    !isListenerInitialized()
                                            || isComplete -> {
                                        progressSubscription?.unsubscribe()
                                        progressSubscription = null
                                    }
                                }
                            }
                        }, ErrorAction())
                }

                when {
                    // A seek leaves SEEKING or SEEKING_PAUSE, and the next rendered frame resolves
                    // it to PLAY or PAUSE.
                    listener?.getState() == PlayerState.SEEKING
                            || listener?.getState() == PlayerState.SEEKING_PAUSE -> {
                        when {
                            player?.n() == true -> listener?.setState(PlayerState.PLAY)
                            else -> listener?.setState(PlayerState.PAUSE)
                        }
                    }
                }
            }
            else -> release()
        }
    }

    override fun a(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        when {
            isListenerInitialized() -> {
                // With unappliedRotationDegrees of 90 or 270, landscape dimensions count as
                // rotated only when the container rotation is not 90 or 270. With 0 or 180,
                // portrait dimensions count as rotated only when it is not 0 or 180. A null
                // container rotation passes these checks. For example, 1920×1080 with 90 and null
                // rotation gives true.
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

    class ErrorAction: Action1<Throwable> {
        override fun call(error: Throwable?) {
            logException(error)
        }
    }

    fun prepare(surface: Surface, playWhenReady: Boolean, startPosition: Long) {
        player?.run {
            val metadata = listener?.getMetadata()

            logDebugDefault("prepare - $metadata")

            val videoSource = com.google.android.exoplayer2.source.s.a_2(com.google.android.exoplayer2.upstream.l())
                .a(Uri.fromFile(File(metadata!!.`realmGet$_fullPath`())))

            a(surface)
            a(videoSource)

            when {
                // force skips the PLAY/PAUSE state check, since no such state is set yet. Only
                // positions above 0 seek.
                startPosition > 0 -> seekTo(startPosition, true)
            }

            when {
                playWhenReady -> play()
                else -> pause()
            }
        }
    }

    @JvmOverloads
    fun seekTo(positionMs: Long, force: Boolean = false) {
        when {
            listener != null -> {

                when {
                    // positionMs is divided by 1000 before a(...). For example, 5,000,000 becomes
                    // 5,000.
                    force -> player?.a(positionMs / 1000)

                    // Without force, seeks are honoured only in PLAY or PAUSE. Seeks made while
                    // already SEEKING are dropped.
                    listener?.getState() == PlayerState.PLAY
                            || listener?.getState() == PlayerState.PAUSE -> {
                        logDebugDefault("seekTo : $positionMs")
                        player?.a(positionMs / 1000)

                        when {
                            player?.n() == true -> listener?.setState(PlayerState.SEEKING)
                            else -> listener?.setState(PlayerState.SEEKING_PAUSE)
                        }

                    }
                }
            }
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        player?.run {
            a(d0(speed))
        }
    }
}
