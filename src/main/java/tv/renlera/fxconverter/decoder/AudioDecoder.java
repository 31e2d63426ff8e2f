/*
 * Decodes the chosen audio track of the session's file with MediaCodec on the decoder thread and
 * writes the PCM output to an AudioTrack, keeping the session's clock, position and play state in
 * step. open() collects the playable audio tracks and configures a decoder for the current one,
 * and run() relies on that codec and extractor. run() loops feeding samples and draining output
 * until a stop is requested, then calls release(). The loop follows the session's PlayerState: it
 * blocks on this object's monitor while paused, flushes during seek states, and handles SEEK and
 * SYNC to reposition. selectStream() swaps the extractor's track among the indexes that open()
 * collected.
 */
package tv.renlera.fxconverter.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import tv.renlera.fxconverter.ad.DecoderType;
import tv.renlera.fxconverter.ad.PlayerControl;
import tv.renlera.fxconverter.log.CrashLog;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.manager.PlaybackController.PlayerState;

public class AudioDecoder extends BaseDecoder {

    /**
     * Both are created in open() and set back to null by release(); run() and selectStream() use
     * them between those calls.
     */
    private MediaExtractor extractor = null;
    private MediaCodec codec = null;

    public AudioDecoder(PlayerControl session) {
        super(session);
    }

    /**
     * The index points into streamIndexes, not at raw extractor tracks, so with streamIndexes [1,
     * 3] an index of 1 swaps track 1 for track 3. A missing extractor, a single stream, the
     * current index or an index out of range leaves the selection unchanged.
     */
    @Override
    public void selectStream(int index) {
        if (extractor == null || streamIndexes == null) {
            return;
        }
        final int size = streamIndexes.size();
        if (size <= 1) {
            // NO OP
            return;
        }

        try {
            if (index == streamIndex || index >= size || index < 0) {
                // NO OP
                return;
            }

            // Unselect previous stream
            final int oldTrack = streamIndexes.get(streamIndex);
            extractor.unselectTrack(oldTrack);

            // Select
            final int newTrack = streamIndexes.get(index);
            extractor.selectTrack(newTrack);

            streamIndex = index;
        } catch (Exception e) {
            // Any failure while swapping tracks stops this decoder and asks the session to fall
            // back to software decoding.
            requestStop();
            session.switchToSwDecoder();
        }
    }

    /**
     * Keeps the index of each track whose MIME starts with audio/, apart from audio/unknown, and
     * that reports a sample rate above zero; a track without the sample-rate key counts as zero
     * and is left out. It then selects the entry at streamIndex, reports its duration and sample
     * rate to the session, and configures a decoder for its MIME. Returns true only when the
     * decoder was configured and no stop was requested; failures that reach the final check run
     * release() before returning false.
     */
    @Override
    public boolean open() {
        boolean result = false;
        String mime = null;
        try {
            String path = session.getMetadata().realmGet$_fullPath();
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            int numTracks = extractor.getTrackCount();
            streamIndexes = new ArrayList<>();
            for (int i = 0; i < numTracks; ++i) {
                MediaFormat format = extractor.getTrackFormat(i);
                mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/unknown")) {
                    continue;
                }
                if (mime.startsWith("audio/")) {
                    Integer sampleRate = 0;
                    if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (sampleRate > 0) {
                        streamIndexes.add(i);
                    }
                }
            }

            if (streamIndexes.size() > 0) {
                result = true;
                audioAvailable = true;

                // streamIndex is a position in the filtered list, so it must be below the list's
                // size; with no usable audio track this block is skipped and open() returns false.
                int idx = streamIndexes.get(this.streamIndex);
                MediaFormat format = extractor.getTrackFormat(idx);
                mime = format.getString(MediaFormat.KEY_MIME);
                CrashLog.setCustomKey("audioCodec", mime);
                if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    CrashLog.setCustomKey("sampleRate", String.valueOf(sampleRate));
                }
                if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    int bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                    CrashLog.setCustomKey("audioBitrate", String.valueOf(bitRate));
                }
                // A MIME containing dts in any letter case makes open() report failure without
                // configuring a decoder.
                if (mime.toLowerCase().contains("dts")) {
                    return false;
                }
                extractor.selectTrack(idx);
                session.setDurationOverride(format.getLong(MediaFormat.KEY_DURATION));
                Integer sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                session.setSampleRate(sampleRate);
                try {
                    codec = MediaCodec.createDecoderByType(mime);
                    Logger.logDebugDefault("format : " + format);
                    // The track format goes to configure() unchanged, with no output surface,
                    // crypto or flags, so decoded audio is read back from the output buffers.
                    codec.configure(format, null, null, 0);
                } catch (Exception e) {
                    Logger.logErrorDefault("codec '" + mime + "' failed configuration. " + e);
                    result = false;
                }
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Because isStopRequested() also checks the decode mode, a session that left HWP during
        // open() makes it release everything and fail.
        if (!result || isStopRequested()) {
            release();
            return false;
        }
        return result;
    }

    /**
     * Besides the base stop flag, a stop is reported whenever the session's decode mode is not
     * HWP, which ends run()'s loop once the mode changes; after release() clears session only the
     * base flag counts.
     */
    @Override
    public boolean isStopRequested() {
        boolean forceStop = false;
        if (session != null) {
            forceStop = session.getDecodeMode() != DecoderType.HWP;
        }
        return super.isStopRequested() || forceStop;
    }

    @Override
    protected void release() {
        Logger.logDebugDefault("audio decoder release");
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
        if (audioTrack != null) {
            try {
                audioTrack.flush();
            } catch(Exception e) {}
            try {
                audioTrack.release();
            } catch(Exception e) {}
            audioTrack = null;
        }
        session = null;
    }

    @Override
    public void run () {
        super.run();

        try {

            if (!isStopRequested()) {
                codec.start();
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            ByteBuffer[] inputBuffers = null;
            ByteBuffer[] outputBuffers = null;
            // Before Lollipop the codec hands out fixed buffer arrays indexed by the dequeued
            // buffer index; from Lollipop on each buffer is fetched by index instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                inputBuffers = codec.getInputBuffers();
                outputBuffers = codec.getOutputBuffers();
            }

            outputStarted = false;
            // input turns false once end of stream is queued, after which the loop only drains
            // output.
            boolean input = true;

            while (!isStopRequested() && session.isInitialized()) {

                // Blocking waits for a notify on this object and only happens once output has
                // started.
                if (outputStarted && session.getState() == PlayerState.PAUSE && !isStopRequested()) {
                    long startTime = System.currentTimeMillis();
                    synchronized (this) { // block until notified
                        try {
                            // checked again under the lock play() notifies on, not to miss a resume
                            if (session.getState() == PlayerState.PAUSE && !isStopRequested()) {
                                wait();
                            }
                        } catch (InterruptedException e) {
                            // pass..
                        }
                    }
                    if (isStopRequested()) {
                        break;
                    }
                    // The paused time, converted from milliseconds to microseconds, is handed to
                    // the session: a 250 ms pause passes 250000.
                    long time = (System.currentTimeMillis() - startTime) * 1000L;
                    session.advanceClockBase(time);
                }

                // While the session waits, seeks or stays paused, queued audio is flushed and no
                // samples are fed, so the loop keeps cycling on these states until they change.
                if ((session.getState() == PlayerState.SEEK_WAIT
                        || session.getState() == PlayerState.SEEKING
                        || session.getState() == PlayerState.SEEKING_PAUSE)
                        || session.getState() == PlayerState.PAUSE) {
                    if (audioTrack != null) {
                        audioTrack.flush();
                    }
                    continue;
                }

                // SEEK flushes both the track and the codec so no pre-seek audio is played, moves
                // the extractor to the sync sample at or before the seek position and enters SYNC,
                // where the next output realigns the position.
                if (session.getState() == PlayerState.SEEK) {
                    if (audioTrack != null) {
                        audioTrack.flush();
                    }
                    codec.flush();
                    extractor.seekTo(session.getSeekPosition(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    session.setState(PlayerState.SYNC);
                    continue;
                }

                // A speed change is applied only while a track exists; otherwise
                // applyPlaybackSpeed() runs when the track is created on a format change.
                if (audioTrack != null && playbackRate != session.getSpeed()) {
                    applyPlaybackSpeed();
                    playbackRate = session.getSpeed();
                }

                if (input) {
                    // Both dequeue calls wait at most 10000 microseconds, so an idle codec cannot
                    // hold the loop for long.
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
                        // End of stream is queued as an empty flagged buffer when advance() finds
                        // no further sample or the read size is zero or negative.
                        if (!extractor.advance() || size <= 0) {
                            Logger.logDebugDefault("Audio InputBuffer BUFFER_FLAG_END_OF_STREAM");
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            input = false;
                        } else {
                            codec.queueInputBuffer(index, 0, size, sampleTime, 0);
                        }
                    }
                }

                int index = codec.dequeueOutputBuffer(info, 10000L);
                if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Logger.logDebugDefault("Audio INFO_OUTPUT_BUFFERS_CHANGED");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffers = codec.getInputBuffers();
                        outputBuffers = codec.getOutputBuffers();
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                    // A format change replaces any existing AudioTrack with one matching the new
                    // sample rate and channel count; len stays -1 when the format carries no max
                    // input size.
                    if (audioTrack != null) {
                        audioTrack.stop();
                        audioTrack.release();
                        audioTrack = null;
                    }
                    MediaFormat format = codec.getOutputFormat();
                    Logger.logDebugDefault("Audio INFO_OUTPUT_FORMAT_CHANGED format : " + format);

                    int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    int len = -1;
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        len = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    }
                    createAudioTrack(rate, channels, len);
                    // From here the session's sample rate follows the decoder output rather than
                    // the container value set in open().
                    session.setSampleRate(rate);
                    applyPlaybackSpeed();
                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {

                } else {
                    // The first real output buffer resets the session, once per run.
                    if (!outputStarted) {
                        session.reset();
                        outputStarted = true;
                    }

                    // In SYNC, output is consumed without being played; only the extractor's
                    // current sample time is used to realign.
                    if (session.getState() == PlayerState.SYNC) {
                        long offset = session.getSeekPosition();
                        long time = extractor.getSampleTime();
                        // With a seek position of 50000000 and a sample time of 4000000, one tenth
                        // of the target, 5000000, exceeds the sample time, so the buffer is
                        // dropped, the position is set to the target and the throw hands control
                        // to the catch block.
                        if (offset > 0 && time > 0 && offset / 10 > time) {
                            // reject
                            codec.releaseOutputBuffer(index, false);
                            session.setCurrentPosition(session.getSeekPosition());
                            session.restorePlayState();
                            throw new IllegalStateException();
                        }

                        time = extractor.getSampleTime();
                        session.setSyncOffset(time);
                        // When no sync is pending, the extractor time becomes the baseline for the
                        // forward-only position updates below and play resumes.
                        if (!session.isSyncPending()) {
                            startTimeUs = time;
                            session.setCurrentPosition(time);
                            session.reset();
                            session.restorePlayState();
                        }

                        codec.releaseOutputBuffer(index, false);
                        continue;
                    }

                    ByteBuffer buffer;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        buffer = codec.getOutputBuffer(index);
                    } else {
                        buffer = outputBuffers[index];
                    }
                    // Exactly info.size bytes are copied out so the buffer can be returned to the
                    // codec right after; clearing it resets its position and limit.
                    byte[] data = new byte[info.size];
                    buffer.get(data);
                    ((Buffer) buffer).clear();
                    if (!session.isSeeking()) {
                        // Audio decoded while the session is seeking is dropped instead of
                        // written.
                        audioTrack.write(data, 0, info.size);
                    }
                    codec.releaseOutputBuffer(index, false);

                }

                // The end-of-stream flag on output records the effective duration and requests a
                // stop. The loop exits on its next condition check.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Logger.logDebugDefault("OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    session.setCurrentPosition(session.getEffectiveDuration());
                    requestStop();
                } else if (info.presentationTimeUs > 0 && !session.isSeeking()
                        && session.getState() == PlayerState.PLAY) {
                    // During PLAY the position only moves forward.
                    if (info.presentationTimeUs > startTimeUs) {
                        startTimeUs = info.presentationTimeUs;
                        session.setCurrentPosition(startTimeUs);
                    }
                }
            }

        } catch (Exception ex) {
            // Failures in the loop are logged and recorded with Crashlytics; unless a stop was
            // already requested, the session is told to switch to audio, and the decoder is
            // stopped either way.
            Logger.logException(ex);

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/MediaCodecAudioDecoder: decoder error");
            crashlytics.recordException(ex);

            if (!isStopRequested()) {
                session.switchToAudio();
            }

            requestStop();
        }

        // release() runs on both the normal and the failed path and also clears session.
        release();
    }

}
