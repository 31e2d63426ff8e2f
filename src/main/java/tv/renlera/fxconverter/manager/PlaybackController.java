/*
 * Holds a player's playback state (position, duration with optional override, seek and sync
 * points, buffered amount, speed, loop bounds, sample rate) and reports changes to one
 * PlaybackListener. setPosition converts milliseconds to seconds and passes them to
 * notifyProgress, which chooses between plain progress, completion at the end, and A-B loop
 * handling. setState and notifyProgress post their callbacks through the Handler when one is set
 * and otherwise call the listener on the calling thread. After release both are null, so later
 * updates reach no one.
 */
package tv.renlera.fxconverter.manager;

import android.os.Handler;

import tv.renlera.fxconverter.log.Logger;

public class PlaybackController {

    /**
     * Position and duration passed to onProgress are whole seconds, as computed by setPosition.
     */
    public interface PlaybackListener {
        void onStateChanged(PlayerState state);
        void onProgress(long position, long duration);
        void onComplete();
    }

    private PlaybackListener listener;

    /**
     * Within this class only COMPLETE is set, by notifyProgress; the rest arrive through setState
     * from callers.
     */
    public enum PlayerState {
        IDLE,
        PAUSE,
        PLAY,
        SYNC,
        SEEK,
        SEEK_WAIT,
        SEEKING,
        SEEKING_PAUSE,
        COMPLETE
    }

    private Handler handler;
    /**
     * Stays -1 until the first setPosition.
     */
    private long position = -1L;
    private long duration = 0;
    /**
     * Any value above zero also replaces duration for loop validation and completion, not only for
     * display.
     */
    private long durationOverride = 0;  // 적용하고자 하는 duration, 0 이면 midea 의 durtion 을 적용
    private long seekTarget;
    private long syncPosition;
    private long buffered;
    private float speed = 1.f;

    /**
     * Milliseconds. Both start at 0, which fails the end-after-start test, so no loop applies
     * until the setters give a valid pair.
     */
    private long loopStart;
    private long loopEnd;

    private PlayerState state = PlayerState.IDLE;

    private int sampleRate = 0;

    public PlaybackController(Handler handler) {
        this.handler = handler;
    }

    public void release() {
        handler = null;
        listener = null;
    }

    public void setRate(double rate) {
    }

    /**
     * value is in milliseconds and is reported to the listener in seconds. For example, 95,500 ms
     * is reported as 95. The duration reported is the effective one.
     */
    public void setPosition(long value) {
        position = value;
        notifyProgress(position / 1000, getEffectiveDuration() / 1000);
    }

    public void setLoopEnd(long loopEnd) {
        // Zero or negative ends become -1, which notifyProgress treats as no loop.
        if(loopEnd > 0) {
            this.loopEnd = loopEnd;
        } else {
            this.loopEnd = -1;
        }
    }

    public void setLoopStart(long loopStart) {
        // Zero is a valid start, meaning a loop from the beginning; only negatives become -1.
        if(loopStart >= 0) {
            this.loopStart = loopStart;
        } else {
            this.loopStart = -1;
        }
    }

    public long getLoopEnd() {
        return loopEnd;
    }

    public long getLoopStart() {
        return loopStart;
    }

    public long getSeekTarget() {
        return this.seekTarget;
    }

    public float getSpeed() {
        return this.speed;
    }

    public PlayerState getState() {
        return state;
    }

    public long getSyncPosition() {
        return syncPosition;
    }

    public long getDuration() {
        return duration;
    }

    public long getBuffered() {
        return buffered;
    }

    public void setSeekTarget(long seekTarget) {
        this.seekTarget = seekTarget;
    }

    public void setSyncPosition(long value) {
        this.syncPosition = value;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setBuffered(long buffered) {
        this.buffered = buffered;
    }

    public void setSpeed(float speed) {
        // Clamped to 0.5–2.0: 3.0 becomes 2.0 and 0.25 becomes 0.5. NaN fails both comparisons and
        // is stored unchanged.
        if (speed > 2.f) {
            speed = 2.f;
        } else if (speed < 0.5f) {
            speed = 0.5f;
        }
        this.speed = speed;
    }

    public long getEffectiveDuration() {
        // With duration 120000 and override 90000 this returns 90000; with override 0 it returns
        // 120000.
        return (durationOverride > 0) ? durationOverride : duration;
    }

    public long getPosition() {
        return position;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * position and duration arrive in seconds while the loop bounds are in milliseconds, hence the
     * /1000. Looping applies only when both bounds are set, the end lies after the start, and the
     * end is within the effective duration.
     */
    private void notifyProgress(long position, long duration) {
        if ( this.handler != null ) {
            // The posted Runnable reads the loop bounds when it runs, but position and duration
            // are the values captured at posting.
            this.handler.post( () -> {
                if( this.listener != null ) {
                    // Example: loop 10000–30000 ms, effective duration 60000 ms. Position 5 s is
                    // reported as 10 s, 20 s as is, and 30 s is reported, then COMPLETE and
                    // onComplete. With loopEnd 70000 the loop is off and completion waits for 60
                    // s.
                    if( (this.loopStart < 0) || (this.loopEnd < 0) || (this.loopEnd <= this.loopStart) || (this.loopEnd > getEffectiveDuration()) ) {
                        // A position past the end is clamped in the report: 61 of 60 is sent as
                        // (60, 60).
                        if( position >= duration ) {
                            this.listener.onProgress( duration, duration );
                            setState( PlayerState.COMPLETE );
                            // setState skips an unchanged state, but onComplete still fires on
                            // every update that reaches the end.
                            this.listener.onComplete();
                        } else {
                            this.listener.onProgress(position, duration);
                        }
                    } else {
                        // 구간반복
                        if( position < (this.loopStart / 1000) ) {
                            this.listener.onProgress((this.loopStart / 1000), duration);
                        } else if( position >= (this.loopEnd / 1000) ) {
                            this.listener.onProgress(position, duration);
                            setState( PlayerState.COMPLETE );
                            this.listener.onComplete();
                        } else {
                            this.listener.onProgress(position, duration);
                        }
                    }
                }
            });
        } else {
            // Same decision as the posted branch, run on the caller's thread.
            if (this.listener != null) {
                if( (this.loopStart < 0) || (this.loopEnd < 0) || (this.loopEnd <= this.loopStart) || (this.loopEnd > getEffectiveDuration()) ) {
                    if( position >= duration ) {
                        this.listener.onProgress( duration, duration );
                        setState( PlayerState.COMPLETE );
                        this.listener.onComplete();
                    } else {
                        this.listener.onProgress(position, duration);
                    }
                } else {
                    // 구간반복
                    if( position < (this.loopStart / 1000) ) {
                        this.listener.onProgress((this.loopStart / 1000), duration);
                    } else if( position >= (this.loopEnd / 1000) ) {
                        this.listener.onProgress(position, duration);
                        setState( PlayerState.COMPLETE );
                        this.listener.onComplete();
                    } else {
                        this.listener.onProgress(position, duration);
                    }
                }
            }
        }
    }

    public void setDurationOverride(long durationOverride) {
        this.durationOverride = durationOverride;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setState(PlayerState state) {
        // Setting the same state again neither logs nor notifies.
        if( this.state == state ) {
            return;
        }

        Logger.logVerboseDefault("setState [" + state + "]");

        this.state = state;

        if ( this.handler != null ) {
            // The Runnable reads this.state when it runs, so two quick changes can both report the
            // later state.
            this.handler.post( () -> {
                if (this.listener != null)
                    this.listener.onStateChanged(this.state);
            });
        } else {
            if (this.listener != null)
                this.listener.onStateChanged(this.state);
        }
    }

}
