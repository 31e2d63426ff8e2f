/*
 * Replaces AudioTrack's short-sample write under Robolectric: each write adds its sample count to
 * one static running total, which nothing here resets, and holds the calling thread for the
 * playing time of the data. The playback-params getter returns a new PlaybackParams when the
 * parent returns null.
 */
package tv.renlera.fxconverter;

import android.media.AudioTrack;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicLong;

/** Like a device's AudioTrack: writes block for the time the samples last. */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    public static final AtomicLong samples = new AtomicLong();
    @RealObject AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        samples.addAndGet(size);
        try {
            // The pause is size*1000/(rate*channels) ms. For example, 8820 shorts at 44100 Hz
            // stereo give 8820*1000/88200 = 100 ms. Integer division means a write shorter than
            // one millisecond of audio does not pause at all.
            Thread.sleep(size * 1000L / (track.getSampleRate() * track.getChannelCount()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    @Override
    @Implementation
    protected PlaybackParams getPlaybackParams() {
        PlaybackParams params = super.getPlaybackParams();
        return params != null ? params : new PlaybackParams();
    }
}
