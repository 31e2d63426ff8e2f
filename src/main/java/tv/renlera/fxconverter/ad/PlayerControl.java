/*
 * Control surface for one player, covering its PlaybackController.PlayerState, its positions and
 * duration, its seeking and buffering flags, its render and audio parameters, and switches between
 * decoders and between the FX and audio paths. Each switch method reports its outcome as a
 * boolean. Of all the members, only the microsecond setters further down state a unit, and
 * advanceClockBase takes that same unit.
 */
package tv.renlera.fxconverter.ad;

import tv.renlera.fxconverter.manager.PlaybackController;
import tv.renlera.fxconverter.model.VideoMetadata;

public interface PlayerControl {
    void setFrameRate(double frameRate);
    void setSampleRate(int sampleRate);
    void setRenderParams(int width, int height, int rotation, boolean flip);
    void reset();
    void restorePlayState();
    void play();
    boolean isSyncPending();
    void pause();
    void onFirstFrame();
    void advanceClockBase(long elapsed);
    void setDuration(long duration);
    void setSyncOffset(long offset);
    long getCurrentPosition();
    long getDuration();
    long getSeekPosition();
    long getPlayPosition();
    long getElapsed();
    boolean switchToAudio();
    boolean isSeeking();
    void setExoAvailable(boolean available);
    boolean switchToFX();
    void setSeeking(boolean seeking);
    boolean isUsingFallbackAudio();
    void setBuffering(boolean buffering);
    boolean isInitialized();
    /**
     * These setters take microseconds, as advanceClockBase does.
     */
    void setCurrentPosition(long positionUs);
    void setDurationOverride(long durationUs);
    void setSeekPosition(long positionUs);
    void setState(PlaybackController.PlayerState state);
    PlaybackController.PlayerState getState();
    DecoderType getDecodeMode();
    int getSampleRate();
    float getSpeed();
    VideoMetadata getMetadata();
    long getStartPosition();
    boolean hasVideo();
    boolean switchToHwDecoder();
    boolean switchToSwDecoder();
    boolean isBuffering();
    boolean isVideoDecoderStopped();
    long getEffectiveDuration();
    void setBufferedPosition(long position);
}
