/*
 * Base for video decoder threads. It records whether run() has begun and whether a stop was asked,
 * so release() either leaves teardown to the running thread or calls cleanUp() at once.
 * computeDelay turns a frame timestamp into a wait against the player's elapsed time and seek
 * position, clamped by maxDelay, speed and drift from the play position, and returns fallback when
 * the frame lags too far. baseTime keeps the last accepted timestamp as a floor for later ones,
 * and reset() clears it.
 */
package tv.renlera.fxconverter.decoder;

import android.view.View;

import androidx.annotation.CallSuper;

import common.media.Clock;

import java.util.concurrent.atomic.AtomicBoolean;

import tv.renlera.fxconverter.ad.PlayerControl;
import tv.renlera.medialibrary.FFSurfaceView;

public abstract class BaseVideoDecoder extends Thread {
    PlayerControl player;
    int maxDelay;
    /**
     * Sentinel that computeDelay returns for a frame lagging the play position; a result equal to
     * it leaves baseTime unchanged.
     */
    int fallback = -9999;
    boolean outputStarted = false;
    long position;
    long startTime = -1;
    private long baseTime = -1;
    private AtomicBoolean stopRequested = new AtomicBoolean(false);
    private AtomicBoolean started = new AtomicBoolean(false);

    BaseVideoDecoder(PlayerControl player) {
        this.player = player;

        // The release here can call cleanUp() before the subclass constructor body has run.
        if (!player.isInitialized()) {
            release();
        }
    }

    void reset() {
        baseTime = -1;
    }

    /**
     * If run() has not started yet, cleanUp() runs on the caller's thread. cleanUp() must therefore
     * return once isStopRequested() is true.
     */
    public final void release() {
        stopRequested.set(true);
        // Once run() has set started, release() only raises the flag and no longer calls cleanUp()
        // itself.
        if (!started.get()) {
            cleanUp();
        }
    }

    public abstract boolean attachView(final View view);

    public abstract void setRenderMode(final FFSurfaceView.RenderMode mode);

    protected abstract void cleanUp();

    boolean isStalled() {
        return (!outputStarted && System.currentTimeMillis() - startTime > Clock.stallTimeout());
    }

    public boolean isStopRequested() {
        return stopRequested.get();
    }

    @Override
    @CallSuper
    public void run() {
        // Subclasses must call this first, or release() keeps running cleanUp() on the caller's
        // thread while the decoder runs.
        started.set(true);
    }

    long computeDelay(long timeStamp) {
        // Timestamps below the last accepted one are raised to it, so a frame is never timed
        // earlier than the frame accepted before it.
        if (timeStamp < baseTime)
            timeStamp = baseTime;
        int result = fallback;

        float speed = player.getSpeed();
        // Speed is capped at 2 for all of the timing below.
        if (speed > 2)
            speed = 2;

        // For example, timeStamp 3000000, speed 1, elapsed 1000000 and seek 0 give a delay of
        // 2000.
        int delay = (int) ((timeStamp / speed - player.getElapsed() - player.getSeekPosition() / speed) / 1000);
        long delta;

        // For example, with maxDelay 40 at speed 1 a delay over 80 becomes 40. At speed 0.5 a
        // delay under 20 is raised to 20, and one over 160 is cut to 80.
        if (maxDelay > 0) {
            if (speed >= 1) {
                if (delay > maxDelay * 2 * speed) {
                    delay = (int) (maxDelay * speed);
                }
            } else if (delay < maxDelay * speed) {
                delay = (int) (maxDelay * speed);
            } else if (delay > 2 * maxDelay / speed) {
                delay = (int) (maxDelay / speed);
            }
        }
        // This check runs only with the player's own audio and a speed of 1 or more. For example,
        // position 2600000 and timestamp 2000000 give delta 600000, which is over 500000, so the
        // frame gets fallback; at speed 2 the limit is 750000. A frame more than 500000 ahead has
        // its delay doubled, or set to maxDelay if the delay was negative.
        if (!player.isUsingFallbackAudio()) {
            delta = player.getCurrentPosition() - timeStamp;  //play position
            if (speed >= 1) {
                if (delta > 500000 * (speed >= 2 ? 1.5f : 1)) {
                    delay = fallback;
                } else if (delta < -500000) {
                    if (delay < 0)
                        delay = maxDelay;
                    else
                        delay *= 2;
                }
            }
        }
        result = delay;
        // Only accepted delays move baseTime forward.
        if (result != fallback) {
            baseTime = timeStamp;
        }

        return result;
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
