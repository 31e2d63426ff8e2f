/*
 * Runs a decoder on its own thread and holds the AudioTrack and stream bookkeeping that subclasses
 * share. The stop protocol pairs two flags under the object's lock. requestStop() releases at once
 * if run() has not begun, and otherwise leaves the running loop to release itself. Subclasses must
 * call super.run() first so the running flag is set before their loop checks isStopRequested().
 * createAudioTrack() builds a streaming 16-bit PCM track and starts it, and applyPlaybackSpeed()
 * maps the session speed onto that track.
 */
package tv.renlera.fxconverter.decoder;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Build;

import androidx.annotation.CallSuper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.renlera.fxconverter.ad.PlayerControl;
import tv.renlera.fxconverter.log.CrashLog;
import tv.renlera.fxconverter.log.Logger;

public abstract class BaseDecoder extends Thread {
    AudioTrack audioTrack;
    /**
     * Stays null until a subclass fills it in open(), so getStreamIndexCount() reports 0 until
     * then.
     */
    ArrayList<Integer> streamIndexes = null;
    long startTimeUs = 0;
    int streamIndex = 0;
    /**
     * Starts at -1 so the first comparison with the session speed differs and the speed is applied
     * once.
     */
    float playbackRate = -1.0f;
    /**
     * Set by subclasses after their first output; pausing blocks only once it is true.
     */
    boolean outputStarted = false;
    boolean audioAvailable = false;
    PlayerControl session;
    private AtomicBoolean stopRequested = new AtomicBoolean(false);
    private AtomicBoolean running = new AtomicBoolean(false);

    BaseDecoder(PlayerControl session) {
        this.session = session;

        // If the session is not initialized, requestStop() runs here with running still false, so
        // release() executes before the subclass constructor body and its field initializers.
        if (!session.isInitialized()) {
            requestStop();
        }
    }

    void createAudioTrack(int sampleRate, int channelCount, int sessionId) {
        CrashLog.setCustomKey("channelCount", String.valueOf(channelCount));
        try {
            int channelConfig = getChannelMask(channelCount);

            // On N and later the track gets three times this minimum, so a minimum of 4096 bytes
            // gives 12288; the older constructor takes the minimum as is.
            int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                AudioAttributes.Builder abuilder = new AudioAttributes.Builder()
                                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                                        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE);

                AudioFormat format = new AudioFormat.Builder()
                                          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                          .setSampleRate(sampleRate)
                                          .setChannelMask(channelConfig)
                                          .build();

                // AUDIO_SESSION_ID_GENERATE makes the track open a new audio session.
                audioTrack = new AudioTrack(abuilder.build(), format, bufferSizeInBytes *3, AudioTrack.MODE_STREAM,
                        AudioManager.AUDIO_SESSION_ID_GENERATE);
            }
            else
            {
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,      // int streamType
                        sampleRate,                     // int sampleRateInHz
                        channelConfig,                  // int channelConfig
                        AudioFormat.ENCODING_PCM_16BIT, // int audioFormat
                        bufferSizeInBytes,              // int bufferSizeInBytes
                        AudioTrack.MODE_STREAM          // int mode
                );
            }
            // The track starts playing before any data arrives; in MODE_STREAM it plays whatever
            // is written later.
            audioTrack.play();
        } catch (Exception e) {
            Logger.logException(e);
            // Any failure leaves audioTrack null, and callers test for null before using it.
            audioTrack = null;
        }
    }

    /**
     * Can be called from any thread. If run() has not started, release happens here. Otherwise the
     * running loop sees the flag and releases itself. The lock keeps run() from starting while the
     * release here is under way.
     */
    public final void requestStop() {
        // The same lock is taken in run(), so setting running and this check cannot interleave.
        synchronized (this) {
            stopRequested.set(true);
            if (!running.get()) {
                release();
            }
        }
    }

    public int getStreamIndexCount() {
        if (streamIndexes == null) {
            return 0;
        }
        return streamIndexes.size();
    }

    public int getStreamIndex() {
        return streamIndex;
    }

    public boolean isStopRequested() {
        return stopRequested.get();
    }

    public abstract void selectStream(int index);

    public abstract boolean open();

    public boolean isAudioAvailable() {
        return audioAvailable;
    }

    protected abstract void release();

    @Override
    @CallSuper
    public void run() {
        // Once running is true, requestStop() no longer releases, and the subclass loop must see
        // the flag and release itself.
        synchronized (this) {
            running.set(true);
        }
    }

    private int getChannelMask(int channelCount)
    {
        // Counts other than 1, 2, 4, 6 and 8 fall to CHANNEL_OUT_DEFAULT; 8 uses the 7.1 surround
        // mask on M and later.
        switch (channelCount) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 8:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    return AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
                }
                else
                {
                    return AudioFormat.CHANNEL_OUT_7POINT1;
                }
            case 4:
                return AudioFormat.CHANNEL_OUT_QUAD;
            case 6:
                return AudioFormat.CHANNEL_OUT_5POINT1;
            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
            default:
                return AudioFormat.CHANNEL_OUT_DEFAULT;
        }
    }

    protected void applyPlaybackSpeed() {
        if (audioTrack == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            float speed = session.getSpeed();
            // On N and later the speed is kept in range: 0 or less becomes 1.0 and anything above
            // 2.0 becomes 2.0, so 3.0 plays at 2.0.
            if (speed <= 0) speed = 1.0f;
            speed = speed > 2.0f ? 2.0f : speed;
            PlaybackParams params = audioTrack.getPlaybackParams();
            params.setSpeed(speed);
            audioTrack.setPlaybackParams(params);
        } else {
            // Below N the rate is set as getSampleRate() times getSpeed(), truncated to int, with no
            // clamp.
            audioTrack.setPlaybackRate((int) (session.getSampleRate() * session.getSpeed()));
        }
    }
}
