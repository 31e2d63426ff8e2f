package tv.renlera.fxconverter.ad;

import tv.renlera.fxconverter.manager.PlaybackController;
import tv.renlera.fxconverter.model.VideoMetadata;

/**
 * Playback operations a player exposes to controllers and views.
 */
public interface PlayerControl {
    void setSpeed(double requestedSpeed);
    void setVolume(int vol);
    void setRenderParams(int width, int height, int rotation, boolean flip);
    void reset();
    void release2();
    void play();
    boolean isPlaying();
    void pause();
    void stop();
    void seekTo(long milli);
    void setStartPosition(long startPosition);
    void setEndPosition(long endPosition);
    long getDuration();
    long getCurrentPosition();
    long getSeekPosition();
    long getStartPosition();
    long getEndPosition();
    boolean isLooping();
    boolean isRepeating();
    void setRepeat(boolean repeat);
    boolean isSeeking();
    void setMuted(boolean muted);
    boolean isMuted();
    void setPlayWhenReady(boolean playWhenReady);
    boolean isInitialized();
    /**
     * The delay setters take microseconds, while seekTo takes milliseconds.
     */
    void setTimeOffset(long delayUs);
    void setSubtitleDelay(long delayUs);
    void setRetryDelay(long delayUs);
    void setState(PlaybackController.PlayerState state);
    PlaybackController.PlayerState getState();
    DecoderType getDecodeMode();
    int getRotation();
    float getSpeed();
    VideoMetadata getMetadata();
    long getAudioDelay();
    boolean hasVideo();
    boolean hasAudio();
    boolean isReady();
    boolean isBuffering();
    boolean isEnded();
    long getBufferedPosition();
    void setBufferPosition(long position);
}
