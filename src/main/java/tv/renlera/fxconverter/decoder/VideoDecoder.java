/*
 * Decodes the first usable video track of the player's file with MediaCodec straight onto the
 * attached view's surface, pacing frames against the player clock. attachView() opens the
 * extractor, passes render size, rotation, duration and frame rate to the player and configures
 * the codec. run() then starts it and loops feeding samples and releasing output buffers until a
 * stop is requested, after which cleanUp() frees codec and extractor. The loop follows the
 * player's PlayerState and seeking flag, blocks on this object's monitor while paused or after a
 * seek, and hands playback to the software decoder when it stalls, fails or ends more than ten
 * seconds short of the duration.
 */
package tv.renlera.fxconverter.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.view.SurfaceView;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.nio.ByteBuffer;

import tv.renlera.fxconverter.ad.DecoderType;
import tv.renlera.fxconverter.log.CrashLog;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.manager.PlaybackController.PlayerState;
import tv.renlera.fxconverter.player.FxPlayer;
import tv.renlera.fxconverter.view.gl.VideoGLSurfaceView;
import tv.renlera.medialibrary.FFMediaInfo;
import tv.renlera.medialibrary.FFSurfaceView;

public class VideoDecoder extends BaseVideoDecoder {

    /**
     * Set up by attachView() and set back to null by cleanUp(); run() uses both in between.
     */
    private MediaExtractor extractor = null;
    private MediaCodec codec = null;

    public VideoDecoder(FxPlayer session) {
        super(session);
    }

    @Override
    public void setRenderMode(FFSurfaceView.RenderMode mode) {
        // NO OP
    }

    /**
     * Only the first track whose MIME starts with video/, apart from video/unknown, is used, and
     * the loop breaks once it is configured. Returns true only when that track was configured with
     * a positive duration and no stop was requested.
     */
    @Override
    public boolean attachView(View view) {
        boolean success = false;

        String mime = null;
        try {
            String path = player.getMetadata().realmGet$_fullPath();
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            int numTracks = extractor.getTrackCount();
            for (int i = 0; i < numTracks; ++i) {
                MediaFormat format = extractor.getTrackFormat(i);
                mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/unknown")) {
                    continue;
                }
                if (mime.startsWith("video/")) {
                    CrashLog.setCustomKey("videoCodec", mime);
                    if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                        int bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                        CrashLog.setCustomKey("videoBitrate", String.valueOf(bitRate));
                    }

                    int width = format.getInteger(MediaFormat.KEY_WIDTH);
                    int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    int rotation = 0;
                    boolean swap = false;
                    // On API 23 and later, width and height are swapped to match the rotation:
                    // rotation 90 with 1920x1080 (height below width) becomes 1080x1920, and
                    // rotation 0 with 1080x1920 becomes 1920x1080. Rotations other than 0, 90, 180
                    // and 270 never swap.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                            rotation = format.getInteger(MediaFormat.KEY_ROTATION);
                            if (rotation == 0 || rotation == 180) {
                                if (height > width) {
                                    swap = true;
                                }
                            } else if (rotation == 90 || rotation == 270) {
                                if (height < width) {
                                    swap = true;
                                }
                            }

                            if (swap) {
                                int temp = height;
                                height = width;
                                width = temp;
                            }
                        }
                    }
                    player.setRenderParams(width, height, rotation, swap);

                    extractor.selectTrack(i);
                    codec = MediaCodec.createDecoderByType(mime);
                    try {
                        Logger.logDebugDefault("video format : " + format);
                        // The decoder renders to the GL view's own surface for a
                        // VideoGLSurfaceView, and otherwise treats the view as a SurfaceView and
                        // uses its holder's surface.
                        if (view instanceof VideoGLSurfaceView) {
                            codec.configure(format, ((VideoGLSurfaceView) view).getSurface(), null, 0);
                        } else {
                            codec.configure(format, ((SurfaceView) view).getHolder().getSurface(), null, 0);
                        }
                    } catch (IllegalStateException e) {
                        Logger.logErrorDefault("video codec '" + mime + "' failed configuration. " + e);
                        return false;
                    }
                    // The duration reaches the player before the check, so a zero or negative
                    // value is still set when attachView() fails.
                    long duration = format.getLong(MediaFormat.KEY_DURATION);
                    player.setDuration(duration);
                    if (duration <= 0) {
                        return false;
                    }

                    // The frame rate falls back to FFMediaInfo when the format lacks it; maxDelay
                    // becomes the frame interval in whole milliseconds, so 25 fps gives 40 and
                    // 29.97 fps gives 33, while a rate of zero or below leaves maxDelay unchanged.
                    double frameRate;
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    } else {
                        FFMediaInfo info = new FFMediaInfo(path);
                        frameRate = info.getFrameRate();
                    }
                    if (frameRate > 0) {
                        maxDelay = (int) (1000.0 / frameRate);
                    }
                    player.setFrameRate(frameRate);
                    Logger.logWarningDefault("MediaCodec video frameRate : " + frameRate);
                    success = true;
                    break;
                }
            }
        } catch (IOException e) {
            Logger.logException(e);
        }

        if (!success || isStopRequested()) {
            // cleanUp() is this class's teardown. It stops and releases codec and extractor and
            // clears player.
            cleanUp();
            return false;
        }
        return success;
    }

    /**
     * A decode mode other than HWP counts as a stop, so a mode change ends run()'s loop; once
     * cleanUp() clears player only the base flag remains.
     */
    @Override
    public boolean isStopRequested() {
        boolean forceStop = false;
        if (player != null) {
            forceStop = player.getDecodeMode() != DecoderType.HWP;
        }
        return super.isStopRequested() || forceStop;
    }

    /**
     * Each stop and release call is guarded on its own so one failure does not skip the rest.
     */
    @Override
    protected void cleanUp() {
        Logger.logDebugDefault("video decoder release");
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception xe) {}
            try {
                codec.release();
            } catch (Exception xe) {}
            codec = null;
        }
        if (extractor != null) {
            try {
                extractor.release();
            } catch (Exception xe) {}
            extractor = null;
        }
        player = null;
    }

    @Override
    public void run() {
        super.run();

        try {
            if (!isStopRequested()) {
                codec.start();
                startTime = System.currentTimeMillis();
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            ByteBuffer[] inputBuffers = null;
            // Before Lollipop input buffers come from a fixed array indexed by the dequeued index;
            // later versions fetch each one by index.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                inputBuffers = codec.getInputBuffers();
            }

            outputStarted = false;
            boolean input = true;
            // seekReady is true while no seek is in flight; a seek issued in SEEKING or
            // SEEKING_PAUSE clears it, and the first output buffer that arrives in those states
            // sets it again.
            boolean seekReady = true;
            long offset;
            while (!isStopRequested() && player.isInitialized()) {

                // A stall hands playback to the software decoder and leaves the loop.
                if (isStalled()) {
                    player.switchToSwDecoder();
                    break;
                }

                // outputStarted is set by the first releaseOutput(), so blocking only happens once output
                // has started.
                if (outputStarted && player.getState() == PlayerState.PAUSE && !isStopRequested()) {
                    synchronized (this) { // block until notified
                        try {
                            // checked again under the lock play() notifies on, not to miss a resume
                            if (player.getState() == PlayerState.PAUSE && !isStopRequested()) {
                                wait();
                            }
                        } catch (InterruptedException e) {
                            // pass..
                        }
                    }
                    if (isStopRequested()) {
                        break;
                    }
                }

                // While seeking, SEEKING_PAUSE only flushes and falls back to PAUSE once the
                // previous seek has produced output. Any other state seeks to position at the
                // closest sync sample and waits in SEEK_WAIT.
                if (player.isSeeking()) {
                    if (player.getState() == PlayerState.SEEKING_PAUSE) {
                        if (seekReady) {
                            codec.flush();
                            player.setState(PlayerState.PAUSE);
                            continue;
                        }
                    } else {
                        codec.flush();
                        reset();
                        extractor.seekTo(position, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        player.setState(PlayerState.SEEK_WAIT);
                        player.setSeeking(false);
                    }
                } else if (player.getState() == PlayerState.SEEKING
                        || player.getState() == PlayerState.SEEKING_PAUSE) {
                    if (seekReady) {
                        codec.flush();
                        reset();
                        extractor.seekTo(position, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        seekReady = false;
                    }
                }

                if (input) {
                    // Both dequeue calls wait at most 10000 microseconds.
                    int index = codec.dequeueInputBuffer(10000L);
                    if (index >= 0) {
                        ByteBuffer buffer;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            buffer = codec.getInputBuffer(index);
                        } else {
                            buffer = inputBuffers[index];
                        }
                        int size = extractor.readSampleData(buffer, 0);
                        // The time of the sample just read, before advance() moves to the next.
                        long sampleTime = extractor.getSampleTime();
                        // Only a negative read size ends input here, while a zero size is still
                        // queued as a sample; end of stream is also queued when advance() finds no
                        // further sample.
                        if (!extractor.advance() || size <= -1) {
                            Logger.logDebugDefault("InputBuffer BUFFER_FLAG_END_OF_STREAM");
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            input = false;
                        } else {
                            codec.queueInputBuffer(index, 0, size, sampleTime, 0);
                        }
                    }
                }

                int index = codec.dequeueOutputBuffer(info, 10000L);
                if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Logger.logDebugDefault("INFO_OUTPUT_BUFFERS_CHANGED");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffers = codec.getInputBuffers();
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    Logger.logDebugDefault("INFO_OUTPUT_FORMAT_CHANGED format : " + format);
                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {

                } else {
                    if (player.getState() != PlayerState.SEEKING
                            && player.getState() != PlayerState.SEEKING_PAUSE) {
                            // The first frame after a SEEK_WAIT seek records its presentation time
                            // as the seek position, moves the player to SEEK, is rendered, and
                            // then the thread blocks until notified unless the state has already
                            // become PLAY.
                            if (player.getState() == PlayerState.SEEK_WAIT) {

                                // initialize
                                offset = info.presentationTimeUs;
                                player.setSeekPosition(offset);
                                player.setState(PlayerState.SEEK);
                                releaseOutput(index, true);
                                synchronized (this) { // block until notified
                                    try {
                                        if (player.getState() != PlayerState.PLAY && !isStopRequested()) {
                                            wait();
                                        }
                                    } catch (Exception ee) {
                                    }
                                }
                            } else {
                                // Frames outside seeking states are shown on schedule through
                                // renderOutput().
                                renderOutput(info, index);
                            }
                    } else {
                        // During SEEKING states each frame is rendered at once without pacing and
                        // marks the pending seek as done.
                        releaseOutput(index, true);
                        seekReady = true;
                    }
                }

                // With a duration of 600000000 and a play position of 585000000 the gap is
                // 15000000, over the limit; a play position of zero, or a gap within the limit,
                // ends through release().
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Logger.logDebugDefault("OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    if (player.getPlayPosition() > 0) {
                        long diff = player.getDuration() - player.getPlayPosition();
                        // When the duration exceeds the play position by more than the
                        // limit, the loop ends through switchToSwDecoder() instead of release().
                        if (diff > 10000000 /* 10 sec */) {
                            player.switchToSwDecoder();
                            break;
                        }
                    }
                    release();
                } else {
                    // Otherwise the frame's presentation time is reported as the buffered
                    // position.
                    player.setBufferedPosition(info.presentationTimeUs);
                }
            }

        } catch(Exception ex) {
            // Failures are logged and recorded with Crashlytics; the software decoder takes over
            // unless a stop was already requested, and release() runs in both cases.
            Logger.logException(ex);

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/MediaCodecVideoDecoder: decoder error");
            crashlytics.recordException(ex);

            if (!isStopRequested()) {
                player.switchToSwDecoder();
            }
            release();
        }

        // cleanUp() runs on every exit from the loop, including the breaks for stalls and an early
        // end of stream.
        cleanUp();
    }

    /**
     * Sleeps for the delay computeDelay() derives from the frame's presentation time, skipping the
     * sleep when it is zero or less or a stop is pending. Returns false when a stop has been
     * requested by then; otherwise releases the buffer and returns true, drawing the frame unless
     * the delay equals fallback.
     */
    private boolean renderOutput(MediaCodec.BufferInfo info, int index) {
        long delay = 0;

            // timed render
            try {
                delay = computeDelay(info.presentationTimeUs);
                if (!isStopRequested()) {
                    if (delay > 0) {
                    Thread.sleep(delay);
                    }
                }
            } catch (InterruptedException e) {
                // pass...
            }

            if (isStopRequested()) {
                return false;
            }

        releaseOutput(index, delay != fallback);
        return true;
    }

    /**
     * The first release per run sets outputStarted and calls player.onFirstFrame() exactly once.
     */
    private void releaseOutput(int index, boolean render) {
            // With render false the buffer is returned without being drawn to the surface.
            codec.releaseOutputBuffer(index, render);
            if (!outputStarted) {
                outputStarted = true;
                player.onFirstFrame();
            }
    }

}
