/*
 * Decodes audio through FFAudioCodec and writes the 16-bit samples to the base class's AudioTrack,
 * while keeping the session's position and state in step. open() probes the file and pushes its
 * duration and sample rate to the session. It then builds the stream index list and creates the
 * track, releasing everything and returning false on any failed check. run() follows the session
 * state: it waits while paused and adds the paused time to the clock, performs a SEEK and moves to
 * SYNC, and on SYNC realigns the clock to the first frame decoded after the seek. Otherwise it
 * writes buffers and updates the position until the end is near or the video decoder has stopped.
 * release() frees the codec and the track and drops the session.
 */
package tv.renlera.fxconverter.decoder;

import java.util.ArrayList;

import tv.renlera.fxconverter.ad.PlayerControl;
import tv.renlera.fxconverter.log.CrashLog;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.manager.PlaybackController;
import tv.renlera.medialibrary.FFAudioCodec;

public class FfmpegAudioDecoder extends BaseDecoder {
    /**
     * Created in open() and set back to null by release().
     */
    private FFAudioCodec audioCodec = null;

    public FfmpegAudioDecoder(PlayerControl session) {
        super(session);
    }

    @Override
    public void selectStream(int streamIndex) {
        try {
            int count = streamIndexes.size();
            // With only one audio stream there is nothing to switch to, so the call does nothing.
            if (count > 1) {
                // Repeating the current index or giving one out of range is ignored without
                // notice.
                if (streamIndex == this.streamIndex ||
                        streamIndex >= count || streamIndex < 0)
                    return;

                // open() fills the list with 0 to n-1, so the list position and the codec stream
                // index match; index 1 maps to 1.
                int ffStreamIdx = streamIndexes.get(streamIndex);
                audioCodec.changeAudioStreamIndex(ffStreamIdx);
                // Updated only after the codec call returns, so a failed switch leaves the old
                // index in place.
                this.streamIndex = streamIndex;
            }
        } catch (Exception e) {
            // Any failure while switching stops this decoder and calls session.switchToHwDecoder().
            requestStop();
            session.switchToHwDecoder();
        }
    }

    @Override
    public boolean open() {
        String playURL = session.getMetadata().realmGet$_fullPath();

        Logger.logDebugDefault("FF-A playURL : " + playURL);

        audioCodec = new FFAudioCodec(playURL);
        streamIndexes = new ArrayList<>();

        int sampleRate = audioCodec.getSampleRate();
        int channelCount = audioCodec.getChannelCount();
        long duration = audioCodec.getDurationUs();
        boolean availCodec = audioCodec.isAvailableAudioCodec();
        audioAvailable = audioCodec.isContainAudioTrack();

        // Duration and sample rate reach the session before any check, so a failed open still
        // leaves them set.
        session.setDurationOverride(duration);
        session.setSampleRate(sampleRate);

        // requestStop() may have come from another thread while the codec was probing.
        if (isStopRequested()) {
            release();
            return false;
        }

        if (duration <= 0) {
            // A non-positive duration is replaced by Long.MAX_VALUE in the session before giving
            // up.
            session.setDurationOverride(Long.MAX_VALUE);
            release();
            return false;
        }

        // Fails when the file has no audio track or its codec is not available.
        if (!audioAvailable || !availCodec) {
            release();
            return false;
        }

        int audioStreamIdxCtn = audioCodec.getAudioStreamIndexCount();
        for (int i = 0; i < audioStreamIdxCtn; i++) {
            streamIndexes.add(i);
        }

        Logger.logWarningDefault("FF_A_Decoder_JAVA init : SampleRate > " + sampleRate);
        Logger.logWarningDefault("FF_A_Decoder_JAVA init : ChannelCtn > " + channelCount);
        Logger.logWarningDefault("FF_A_Decoder_JAVA init : DurationUs > " + duration);
        Logger.logWarningDefault("FF_A_Decoder_JAVA init : audioStreamIdxCtn > " + audioStreamIdxCtn);

        // createAudioTrack() sets audioTrack to null on failure, which the check below catches.
        createAudioTrack(sampleRate, channelCount, -1);

        // Stop and initialization are checked again because they can change while the track is
        // being built.
        if (audioTrack == null || isStopRequested() || !session.isInitialized()) {
            release();
            return false;
        }

        CrashLog.setCustomKey("audioCodec", audioCodec.getAudioCodecLongName());
        return true;
    }

    @Override
    protected void release() {
        // Takes the same lock as requestStop(), and the null checks make a second call only log.
        synchronized (this) {
            Logger.logDebugDefault("ffmpeg audio decoder release");

            // Each resource is freed in its own try, so a codec error still lets the track be
            // flushed and released.
            try {
                if (audioCodec != null) {
                    audioCodec.releaseAudioBuffer();
                    audioCodec.stop();
                    audioCodec.destroy();
                    audioCodec = null;
                }
            } catch (Exception e) {
                // Ignore.
            }

            try {
                if (audioTrack != null) {
                    audioTrack.flush();
                    audioTrack.release();
                    audioTrack = null;
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        session = null;
    }

    @Override
    public void run() {
        // Sets running; a stop requested before this point did not release anything in the loop,
        // so the check below handles it.
        super.run();

        if (isStopRequested()) {
            release();
            return;
        }

        audioCodec.start();

        long initialSeekTime = session.getStartPosition();
        Logger.logDebugDefault("FF-A Decoder initialSeekTime : " + initialSeekTime);
        // Only a start position of zero gets an explicit seek to 0 here.
        if (initialSeekTime == 0) {
            audioCodec.seekToTimeSec(0);
        }

        long playDuration = audioCodec.getDurationUs() / 1000;
        // Duration is converted to milliseconds, and clips over 3 s end 1 s early: 60,000,000 µs
        // gives 60000 ms and an end at 59000, while 2500 ms keeps 2500.
        long endTimeMs = playDuration > 3000 ? playDuration - 1000 : playDuration;
        outputStarted = false;

        try {
            while (!isStopRequested() && session.isInitialized()) {
                // Pausing waits only after the first output. On wake, the paused wall time in
                // microseconds goes to advanceClockBase; a 2 s pause gives 2,000,000.
                if (outputStarted && session.getState() == PlaybackController.PlayerState.PAUSE) {
                    if (!isStopRequested()) {
                        long pauseTime = System.currentTimeMillis();
                        synchronized (this) {
                            try {
                                // Checked again under the lock play() notifies on, not to miss a resume.
                                if (session.getState() == PlaybackController.PlayerState.PAUSE && !isStopRequested())
                                    wait();
                            } catch (InterruptedException e) {
                                Logger.logException(e);
                            }
                        }
                        if (isStopRequested()) {
                            break;
                        }

                        long seekTime = (System.currentTimeMillis() - pauseTime) * 1000;
                        session.advanceClockBase(seekTime);
                    }
                }

                // In these states nothing is decoded and the loop repeats at once, without
                // sleeping.
                if (session.getState() == PlaybackController.PlayerState.SEEK_WAIT
                        || session.getState() == PlaybackController.PlayerState.SEEKING
                        || session.getState() == PlaybackController.PlayerState.SEEKING_PAUSE
                        || session.getState() == PlaybackController.PlayerState.PAUSE) {

                    // Loop
                }
                else if (session.getState() == PlaybackController.PlayerState.SEEK) {
                    // Queued samples are flushed before the codec seeks in whole seconds
                    // (12,700,000 µs seeks to second 12). SYNC then waits for the first frame at
                    // the new place.
                    long seekPosition = session.getSeekPosition();

                    if (audioTrack != null) {
                        audioTrack.flush();
                    }
                    audioCodec.seekToTimeSec(seekPosition / 1000000);
                    session.setState(PlaybackController.PlayerState.SYNC);
                } else if (!session.isBuffering() || audioCodec.isEOF()) {
                    if (audioTrack != null && playbackRate != session.getSpeed()) {
                        applyPlaybackSpeed();
                        playbackRate = session.getSpeed();
                    }

                    short[] output = audioCodec.dequeueAudioBuffer();
                    if (output != null) {
                        // session.reset() runs once, when the first buffer arrives.
                        if (!outputStarted) {
                            session.reset();
                            outputStarted = true;
                        }

                        if (session.getState() == PlaybackController.PlayerState.SYNC) {
                            // The first frame after a seek fixes the sync offset at its pts in
                            // microseconds and is released without being played.
                            long seekPosition = audioCodec.getAudioFramePtsMs() * 1000;
                            session.setSyncOffset(seekPosition);
                            // While the session still reports a pending sync, the loop stays in
                            // SYNC and keeps taking frames.
                            if (!session.isSyncPending()) {
                                session.setCurrentPosition(seekPosition);
                                session.reset();
                                session.restorePlayState();
                            }
                            audioCodec.releaseAudioBuffer();
                            continue;
                        }

                        int length = output.length;
                        if (length > 0) {
                            long timeStampMs = audioCodec.getAudioFramePtsMs();
                            long timestampUs = timeStampMs * 1000;

                            // While seeking, the buffer is still released but not played, and
                            // the position stays put.
                            if (!session.isSeeking()) {
                                // In MODE_STREAM a blocking write returns only when the samples
                                // are queued, which paces this loop.
                                audioTrack.write(output, 0, length);
                            }
                            audioCodec.releaseAudioBuffer();

                            if (!session.isSeeking() && session.getState() == PlaybackController.PlayerState.PLAY) {
                                session.setCurrentPosition(timestampUs);
                            }

                            // Passing endTimeMs marks the position as the full effective duration
                            // and leaves the loop.
                            if (timeStampMs > endTimeMs) {
                                Logger.logDebugDefault("FFOutputBuffer END : " + timeStampMs + "/" + playDuration);
                                session.setCurrentPosition(session.getEffectiveDuration());
                                break;
                            }
                        }
                    } else if (session.isVideoDecoderStopped()) {
                        Logger.logDebugDefault("FFOutputBuffer END : video meet EOS.");
                        session.setCurrentPosition(session.getEffectiveDuration());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure reports through switchToHwDecoder(); release still runs below.
            Logger.logException(e);
            // release() below still runs after this.
            session.switchToHwDecoder();
        }

        release();
    }
}
