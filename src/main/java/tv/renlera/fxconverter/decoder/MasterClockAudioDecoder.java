/*
 * Drives the session clock from elapsed time when there is no audio to decode, using the same
 * state handling as FfmpegAudioDecoder. The constructor fixes a duration, and open() always
 * succeeds. In run(), a pause adds the paused time to the clock and SEEK moves straight to SYNC.
 * SYNC takes the seek position as the base, and any other state sets the position to getElapsed()
 * plus that base once a second until the duration is reached.
 */
package tv.renlera.fxconverter.decoder;

import tv.renlera.fxconverter.ad.PlayerControl;
import tv.renlera.fxconverter.log.CrashLog;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.manager.PlaybackController;
import tv.renlera.medialibrary.FFMediaInfo;

/**
 * Produces no sound. It advances session time from getElapsed() plus the last sync position,
 * once per second, until the duration is reached.
 */
public class MasterClockAudioDecoder extends BaseDecoder {
    /**
     * Seek position of the latest SYNC, in microseconds; 0 until a SYNC arrives.
     */
    private long baseTimeUs = 0;
    /**
     * Fixed in the constructor, so later duration changes in the session are not picked up unless
     * this is non-positive.
     */
    private long durationUs = 0;

    public MasterClockAudioDecoder(PlayerControl session) {
        super(session);
        // A non-positive effective duration makes it probe the file with FFMediaInfo; the probed
        // value goes to setDurationOverride.
        durationUs = session.getEffectiveDuration();
        if (durationUs <= 0) {
            String path = this.session.getMetadata().realmGet$_fullPath();
            FFMediaInfo ffMediaInfo = new FFMediaInfo(path);
            durationUs = ffMediaInfo.getDurationUs();
            session.setDurationOverride(durationUs);
        }
    }

    @Override
    public boolean open() {
        CrashLog.setCustomKey("audioCodec", "MC");
        return true;
    }

    @Override
    protected void release() {
        // Nothing is held, so releasing only logs, and calling it more than once has no further
        // effect.
        Logger.logDebugDefault("master-clock audio decoder release");
    }

    @Override
    public void run() {
        super.run();

        // A stop requested before super.run() set running has already released through
        // requestStop().
        if (isStopRequested()) {
            release();
            return;
        }

        outputStarted = false;

        try {
            while (!isStopRequested() && session.isInitialized()) {
                if (outputStarted && session.getState() == PlaybackController.PlayerState.PAUSE) {
                    if (!isStopRequested()) {
                        long pauseTime = System.currentTimeMillis();
                        synchronized (this) {
                            try {
                                // Checked again under the lock that play() notifies on, so a
                                // resume (or stop) since the check above is not missed.
                                if (session.getState() == PlaybackController.PlayerState.PAUSE && !isStopRequested()) {
                                    wait();
                                }
                            } catch (InterruptedException e) {
                                // Ignore
                            }
                        }
                        if (isStopRequested()) {
                            break;
                        }

                        // Paused milliseconds times 1000 give microseconds, so a 3 s pause adds
                        // 3,000,000.
                        long seekTime = (System.currentTimeMillis() - pauseTime) * 1000;
                        session.advanceClockBase(seekTime);
                    }
                }

                // These states spin without sleeping until the state changes.
                if (session.getState() == PlaybackController.PlayerState.SEEK_WAIT
                        || session.getState() == PlaybackController.PlayerState.SEEKING
                        || session.getState() == PlaybackController.PlayerState.SEEKING_PAUSE
                        || session.getState() == PlaybackController.PlayerState.PAUSE) {

                    // Loop
                } else if (session.getState() == PlaybackController.PlayerState.SEEK) {
                    // No codec needs to seek, so SEEK moves straight to SYNC.
                    session.setState(PlaybackController.PlayerState.SYNC);
                } else {
                    if (!outputStarted) {
                        session.reset();
                        outputStarted = true;
                    }

                    if (session.getState() == PlaybackController.PlayerState.SYNC) {
                        long seekPosition = session.getSeekPosition();
                        // Later positions are computed as getElapsed() plus this base.
                        baseTimeUs = seekPosition;
                        session.setCurrentPosition(seekPosition);
                        session.setSyncOffset(seekPosition);
                        // While the sync is pending, each pass repeats this block with no sleep.
                        if (!session.isSyncPending()) {
                            session.reset();
                            session.restorePlayState();
                        }
                    } else {
                        // Elapsed 4,000,000 plus a base of 10,000,000 gives a position of
                        // 14,000,000.
                        long timestampUs = session.getElapsed() + baseTimeUs;
                        // A non-positive stored duration falls back to getDuration().
                        long durationUs = this.durationUs > 0 ? this.durationUs : session.getDuration();
                        // The end check uses the same microsecond units, and the position is
                        // clamped to the duration before leaving.
                        if (timestampUs >= durationUs) {
                            // Reached the end
                            session.setCurrentPosition(durationUs);
                            break;
                        }

                        if (!session.isSeeking() && session.getState() == PlaybackController.PlayerState.PLAY) {
                            session.setCurrentPosition(timestampUs);
                        }

                        // The position advances at most once a second, so the end can be detected
                        // up to a second late; an interrupt here lands in the catch below and ends
                        // the loop.
                        Thread.sleep(1000);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged here, with no switch to another decoder.
            Logger.logErrorDefault("MC-Decoder exception : " + e);
        }

        release();
    }

    @Override
    public void selectStream(int streamIndex) {
        // No streams to select for the master clock
    }
}
