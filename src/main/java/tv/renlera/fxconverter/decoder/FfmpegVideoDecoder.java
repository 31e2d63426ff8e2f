/*
 * Decodes video through FFVideoCodec onto an FFSurfaceView and times each frame against the player
 * clock. attachView() opens the codec, reports frame size, duration and frame rate, and cleans up
 * when the codec is unusable or a stop has arrived. run() loops on the player state. Scrub seeks
 * render one preview frame, while a SEEK_WAIT seek renders the target frame, sets SEEK so the
 * audio decoder can follow, and waits for PLAY. Normal frames are delayed by computeDelay() and
 * then rendered. The loop ends on EOF, a forced end near the duration, or a stop, and finishes
 * with release() followed by cleanUp().
 */
package tv.renlera.fxconverter.decoder;

import android.view.View;

import tv.renlera.fxconverter.ad.PlayerControl;
import tv.renlera.fxconverter.log.CrashLog;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.manager.PlaybackController;
import tv.renlera.medialibrary.FFSurfaceView;
import tv.renlera.medialibrary.FFSurfaceView.RenderMode;
import tv.renlera.medialibrary.FFVideoCodec;

public class FfmpegVideoDecoder extends BaseVideoDecoder {
    private FFVideoCodec videoCodec = null;
    /**
     * False while a scrub seek has been issued and its preview frame is not yet drawn; true once
     * drawn or when no seek is outstanding.
     */
    private boolean renderPending = true;
    private RenderMode renderMode = RenderMode.NORMAL;

    public FfmpegVideoDecoder(PlayerControl player) {
        super(player);
    }

    @Override
    public boolean attachView(View view) {
        String playURL = player.getMetadata().realmGet$_fullPath();
        Logger.logDebugDefault("FF-A playURL : " + playURL);

        // The view must be an FFSurfaceView, or the cast throws ClassCastException.
        videoCodec = new FFVideoCodec(playURL,(FFSurfaceView) view);
        int width = (int)videoCodec.getFrameWidth();
        int height = (int)videoCodec.getFrameHeight();
        player.setRenderParams(width, height, 0, false);

        long duration = videoCodec.getDurationUs();
        boolean availCodec = videoCodec.isAvailableVideoCodec();
        // A non-positive duration is reported as Long.MAX_VALUE.
        player.setDuration( (duration <= 0 ? Long.MAX_VALUE : duration) );

        double framerate = videoCodec.getFrameRate();
        player.setFrameRate(framerate);
        // The guard avoids dividing by zero; at 25 fps maxDelay becomes 1000 / 25 = 40.
        if (framerate > 0) {
            maxDelay = (int) (1000 / framerate);
        }

        if (!availCodec) {
            // cleanUp() stops and destroys the codec and clears player, so a failed attach leaves
            // nothing open.
            cleanUp();
            return false;
        }

        if (isStopRequested() || !player.isInitialized()) {
            cleanUp();
            return false;
        }

        CrashLog.setCustomKey("videoCodec", videoCodec.getVideoCodecLongName());
        return true;
    }

    @Override
    protected void cleanUp() {
        synchronized (this) {
            Logger.logDebugDefault("ffmpeg video decoder release");

            if (player != null) {
                player.setBuffering(false);
            }

            if (videoCodec != null) {
                videoCodec.stop();
                videoCodec.destroy();
                videoCodec = null;
            }

            // Reset so that a later seek starts from the drawn state.
            renderPending = true;
        }

        player = null;
    }

    @Override
    public void run() {
        super.run();

        // run() relies on attachView() having created videoCodec.
        videoCodec.start();

        outputStarted = false;
        try {
            long initialSeekTime = player.getStartPosition();
            // Only a start position of zero is sought here, to second 0.
            if(initialSeekTime == 0){
                videoCodec.seekToTimeSec(initialSeekTime);
            }
            while (!isStopRequested() && player.isInitialized()) {
                // outputStarted turns true only after the first rendered frame, so pausing blocks only
                // once something is on screen.
                if (outputStarted && player.getState() == PlaybackController.PlayerState.PAUSE) {
                    if (!isStopRequested()) {
                        synchronized (this) {
                            try {
                                // Checked again under the lock play() notifies on, not to miss a resume.
                                if (player.getState() == PlaybackController.PlayerState.PAUSE && !isStopRequested())
                                    wait();
                            } catch (InterruptedException e) {
                                // Ignore
                            }
                        }

                        if (isStopRequested()) {
                            break;
                        }
                    }
                }

                // While seeking, SEEKING_PAUSE with a pending render switches to PAUSE.
                // Otherwise the decoder enters SEEK_WAIT and seeks to the start position in whole
                // seconds.
                if (player.isSeeking()) {
                    if (player.getState() == PlaybackController.PlayerState.SEEKING_PAUSE) {
                        if (renderPending) {
                            player.setState(PlaybackController.PlayerState.PAUSE);
                            continue;
                        }
                    } else {
                        // SEEK_WAIT makes the next decoded frame the seek target; the integer
                        // division drops fractions, so 5,500,000 seeks to second 5.
                        player.setState(PlaybackController.PlayerState.SEEK_WAIT);
                        reset();
                        videoCodec.seekToTimeSec(position / 1000000);
                        player.setSeeking(false);
                    }
                } else {
                    if (player.getState() == PlaybackController.PlayerState.SEEKING
                            || player.getState() == PlaybackController.PlayerState.SEEKING_PAUSE) {
                        // With video, every pass through these states issues a fresh seek and
                        // skips decoding. Without video, a seek is issued only once per drawn
                        // preview.
                        if (player.hasVideo()) {
                            renderPending = false;
                            reset();
                            videoCodec.seekToTimeSec(position / 1000000);
                            continue;
                        } else {
                            if (renderPending) {
                                renderPending = false;
                                reset();
                                videoCodec.seekToTimeSec(position / 1000000);
                            }
                        }
                    }
                }

                // With no elapsed time yet, the loop repeats at once without sleeping.
                if (player.getElapsed() == 0) {
                    // Wait until an elapsed time is known.
                    continue;
                }

                // Frames are taken while not buffering, or at EOF so the last frames still drain.
                if (!videoCodec.isBufferingStatus() || videoCodec.isEOF()) {
                    player.setBuffering(false);

                    // A negative result means no decoded frame is ready.
                    if (videoCodec.dequeueOutputBuffer() >= 0) {
                        long timestampUs = videoCodec.getVideoFramePtsMs() * 1000;

                        if (player.getState() == PlaybackController.PlayerState.SEEKING
                                || player.getState() == PlaybackController.PlayerState.SEEKING_PAUSE) {
                            if (!renderPending) {
                                // The preview frame is drawn, and the 100 ms pause paces repeated
                                // scrub previews.
                                renderFrame(true, renderMode);
                                renderPending = true;
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    Logger.logException(e);
                                }
                                if (isStopRequested()) {
                                    break;
                                }
                            }

                            player.setBufferedPosition(timestampUs);
                        } else if (player.getState() == PlaybackController.PlayerState.SEEK_WAIT) {
                            // SEEK hands the frame's timestamp to the audio decoder, which seeks
                            // there and moves the state on to SYNC.
                            player.setSeekPosition(timestampUs);
                            player.setState(PlaybackController.PlayerState.SEEK);

                            renderFrame(true, renderMode);

                            synchronized (this) {
                                try {
                                    // Blocks until play resumes and notifies this object, so the
                                    // seek frame stays on screen meanwhile.
                                    if(player.getState() != PlaybackController.PlayerState.PLAY && !isStopRequested())
                                        wait();
                                } catch (Exception e) {
                                    // Ignore
                                }
                            }

                            if (isStopRequested()) {
                                break;
                            }

                            player.setBufferedPosition(timestampUs);
                        } else {
                            long delayUs = 0;
                            try {
                                delayUs = computeDelay(timestampUs);
                                if (delayUs > 0) {
                                    // Thread.sleep takes milliseconds, so the value returned by
                                    // computeDelay() is slept in those units.
                                    Thread.sleep(delayUs);
                                }
                            } catch (InterruptedException e) {
                                // Ignore
                            }

                            if (isStopRequested()) {
                                break;
                            }

                            if (player.getState() == PlaybackController.PlayerState.PLAY
                                    || player.getState() == PlaybackController.PlayerState.PAUSE) {
                                // The frame is decoded but not displayed when computeDelay()
                                // returned fallback.
                                renderFrame(delayUs != fallback, renderMode);
                            }

                            player.setBufferedPosition(timestampUs);
                        }
                    } else if (videoCodec.isEOF()) {
                        break;
                    } else {
                        long duration = player.getDuration();

                        // A dequeue miss without EOF ends playback within 2 s of the end:
                        // getDuration() gives the duration set in attachView and
                        // getPlayPosition() the play position. For example, 9,000,000 of 10 s ends.
                        if (duration - player.getPlayPosition() < 2 * 1000000) {
                            // Handle force EOS.
                            Logger.logErrorDefault("Force EOS.");
                            break;
                        }
                    }
                } else {
                    // Buffering is reported and the loop retries every 200 ms.
                    player.setBuffering(true);

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Logger.logException(e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
            // release() and cleanUp() below still run after this.
            player.switchToHwDecoder();
        }

        // Marks the end of the stream for the audio decoder, which ends short clips on it
        // (isVideoDecoderStopped).
        release();
        // cleanUp() runs after release() and clears player, so nothing that uses player may follow
        // it.
        cleanUp();
    }

    @Override
    public void setRenderMode(RenderMode renderMode) {
        this.renderMode = renderMode;
    }

    /**
     * The first render sets outputStarted and calls player.onFirstFrame() exactly once.
     */
    private void renderFrame(boolean render, RenderMode mode) {
        videoCodec.renderOutputBuffer(render, renderMode);
        if (!outputStarted) {
            outputStarted = true;
            player.onFirstFrame();
        }
    }

}
