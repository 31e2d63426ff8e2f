package tv.renlera.fxconverter.view;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.TestSupport;
import tv.renlera.fxconverter.activity.ConverterActivity;
import tv.renlera.fxconverter.ad.DecoderType;
import tv.renlera.fxconverter.manager.PlaybackController.PlayerState;
import tv.renlera.fxconverter.model.VideoMetadata;
import tv.renlera.fxconverter.player.FxPlayer;
import tv.renlera.medialibrary.FFSurfaceView;

/**
 * A PlayerLayout on a screen, playing clips made with Debian's ffmpeg on the SW decoders. Render
 * surfaces are created as Android would, and the AudioTrack takes samples at their real rate.
 */
class PlayerScreen {
    final AppCompatActivity activity;
    final PlayerLayout layout;
    FxPlayer player;
    private View created;

    PlayerScreen() {
        activity = Robolectric.buildActivity(ConverterActivity.class).setup().get();
        layout = new PlayerLayout(activity);
        activity.setContentView(layout);
    }

    /** The player of a screen that has its own (the home screen's). */
    PlayerScreen(AppCompatActivity activity) {
        this.activity = activity;
        layout = activity.findViewById(R.id.playerLayout);
    }

    /** A 10 s clip, 160x120 at 25 frames a second, with a sine tone. */
    static File clip(File folder, String name) throws Exception {
        File clip = new File(folder, name);
        TestSupport.run("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=duration=10:size=160x120:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=10",
                "-c:v", "mpeg4", "-c:a", "aac", clip.getPath());
        return clip;
    }

    /** Plays from the beginning and waits until the position passes the given one. */
    void play(VideoMetadata metadata, long pastUs) throws InterruptedException {
        layout.play(activity, metadata, -1.0f, DecoderType.SW, true, FFSurfaceView.RenderMode.NORMAL, 0, null);
        if (!runUntil(8000, () -> playingPast(pastUs))) throw new AssertionError("not playing");
    }

    boolean playingPast(long us) {
        return player != null && player.getState() == PlayerState.PLAY
                && player.getCurrentPosition() >= us && player.getCurrentPosition() < Long.MAX_VALUE;
    }

    /** Runs the main looper along with real time until done or the time is up. */
    boolean runUntil(long timeoutMs, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            View view = layout.getRenderView();
            if (view instanceof SurfaceView && view != created) {
                created = view;
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    if (callback instanceof FxPlayer) {
                        player = (FxPlayer) callback;
                        player.surfaceCreated(holder);
                    }
                }
            }
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return false;
    }

    /** The first view of the type under the player, depth first. */
    <T extends View> T find(Class<T> type) {
        return TestSupport.find(layout, type);
    }

    /**
     * A finger going down at (x0, y0) and up at (x1, y1), in fractions of the player's size, once
     * the screen has been laid out.
     */
    void drag(float x0, float y0, float x1, float y1) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        float w = layout.getWidth(), h = layout.getHeight();
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
        for (int i = 1; i <= 10; i++) {
            // As on Android, what the player posted before an event (its progress) reaches the
            // screen before the event does.
            shadowOf(Looper.getMainLooper()).idle();
            float x = (x0 + (x1 - x0) * i / 10) * w, y = (y0 + (y1 - y0) * i / 10) * h;
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    void tap(float x, float y) throws InterruptedException {
        taps(x, y, 1);
    }

    /** Taps in a row, 50 ms apart, then waits past the double-tap timeout. */
    void taps(float x, float y, int count) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < count; i++, t += 100) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * layout.getWidth(), y * layout.getHeight(), 0));
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x * layout.getWidth(), y * layout.getHeight(), 0));
        }
        // past the double-tap timeout, after which a single tap is confirmed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Two fingers on the player's middle row, moved from span0 to span1 of its width apart. */
    void pinch(float span0, float span1) {
        shadowOf(Looper.getMainLooper()).idle();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        layout.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 1, span0));
        layout.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | second, 2, span0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 2, span0 + (span1 - span0) * i / 10));
        }
        layout.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | second, 2, span1));
        layout.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 1, span1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MotionEvent fingers(int action, int count, float span) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = layout.getWidth() * (0.5f + (i == 0 ? -span : span) / 2);
            at[i].y = layout.getHeight() / 2f;
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, count, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
