/*
 * Plays a generated 10 s, 160x120 clip in a PlayerScreen and drives the player's buttons and touch
 * gestures. The tests check the player's state, the views' properties and the system music volume.
 * Before each test the seek interval is set to SEC5, and playback is started and awaited past 0.3
 * s. The view model, taken from the play button, lets tests switch to full mode and read the scale
 * mode, and most gesture tests do switch first. After each test the layout is destroyed. The
 * PacedAudioTrack shadow applies to the whole class.
 */
package tv.renlera.fxconverter.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static tv.renlera.fxconverter.TestSupport.stored;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import tv.renlera.fxconverter.PacedAudioTrack;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.manager.PlaybackController.PlayerState;
import tv.renlera.fxconverter.manager.SettingsManager;
import tv.renlera.fxconverter.player.FxPlayer.ScaleMode;
import tv.renlera.fxconverter.view.component.ControllerLayout;
import tv.renlera.fxconverter.view.component.LockButton;
import tv.renlera.fxconverter.view.component.LockLayout;
import tv.renlera.fxconverter.view.component.PlayButton;
import tv.renlera.fxconverter.view.component.PlaylistButton;
import tv.renlera.fxconverter.view.component.PlaylistLayout;
import tv.renlera.fxconverter.view.component.ProgressSeekBar;
import tv.renlera.fxconverter.view.component.ReverseButton;
import tv.renlera.fxconverter.view.component.ScaleModeButton;
import tv.renlera.medialibrary.FFSurfaceView;

/** The player's controls, swipes and double taps acting on a playing clip (seek interval 5 s). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class PlayerControlsTest {
    /**
     * A class rule, so the folder lasts for the whole class and makeClip writes the clip only once
     * for all tests.
     */
    @ClassRule public static TemporaryFolder dir = new TemporaryFolder();
    private static File clip;

    private PlayerScreen screen;
    private FxPlayerViewModel viewModel;

    @BeforeClass
    public static void makeClip() throws Exception {
        // Made with ffmpeg at 160x120 and 25 frames a second, which the scale-mode sizes depend
        // on.
        clip = PlayerScreen.clip(dir.getRoot(), "clip.mp4");
    }

    @Before
    public void play() throws Exception {
        // Written before the screen is built, so the double-tap test sees a 5 s interval.
        SettingsManager.getInstance().set(RuntimeEnvironment.getApplication().getString(R.string.setting_seek_interval), "SEC5");
        screen = new PlayerScreen();
        // Waits until the position passes 300,000 µs, so the player exists and is in PLAY when
        // each test starts.
        screen.play(stored(clip), 300_000);
        // The tests use this view model to switch full mode and to read the current scale mode.
        viewModel = screen.find(PlayButton.class).getUiContext();
    }

    @After
    public void close() {
        // Releases the player after each test, so a new screen starts from nothing.
        screen.layout.destroy();
    }

    @Test
    public void playButtonPausesAndPlays() {
        PlayButton button = screen.find(PlayButton.class);
        button.performClick();
        assertEquals(PlayerState.PAUSE, screen.player.getState());
        button.performClick();
        assertEquals(PlayerState.PLAY, screen.player.getState());
    }

    @Test
    public void lockHidesTheControlsAndKeepsTapsFromThem() throws Exception {
        viewModel.getFullMode().onNext(true);
        ControllerLayout controller = screen.find(ControllerLayout.class);
        LockLayout lock = screen.find(LockLayout.class);

        screen.find(LockButton.class).performClick();
        // While locked, a tap in the centre must bring up the lock layout and leave the controls
        // hidden.
        screen.tap(0.5f, 0.5f);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(View.GONE, controller.getVisibility());

        // After unlocking through iv_lock, the same tap must show the controls and hide the lock
        // layout.
        lock.findViewById(R.id.iv_lock).performClick();
        screen.tap(0.5f, 0.5f);
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.VISIBLE, controller.getVisibility());
    }

    @Test
    public void scaleModeCyclesTheRenderSize() {
        View render = screen.layout.getRenderView();
        // Five readings, the starting one and one after each of four clicks, so the cycle's wrap
        // back to NORMAL is checked.
        ScaleMode[] modes = new ScaleMode[5];
        int[][] sizes = new int[5][];
        for (int i = 0; i < 5; i++) {
            modes[i] = viewModel.getScreenFitType().getValue();
            sizes[i] = new int[]{render.getLayoutParams().width, render.getLayoutParams().height};
            screen.find(ScaleModeButton.class).performClick();
        }
        assertArrayEquals(new ScaleMode[]{ScaleMode.NORMAL, ScaleMode.FULL, ScaleMode.FORCE, ScaleMode.CROP, ScaleMode.NORMAL}, modes);
        int width = screen.layout.getWidth(), height = screen.layout.getHeight();
        // NORMAL keeps the clip's own 160x120 size.
        assertArrayEquals(new int[]{160, 120}, sizes[0]);
        // FULL fits the 4:3 picture in, FORCE stretches it, CROP covers the view
        assertEquals(Math.min(width, height * 4 / 3), sizes[1][0], 1);
        assertArrayEquals(new int[]{width, height}, sizes[2]);
        assertEquals(Math.max(width, height * 4 / 3), sizes[3][0], 1);
    }

    @Test
    public void mirrorFlipsTheFramesHandedToTheView() throws Exception {
        FFSurfaceView render = (FFSurfaceView) screen.layout.getRenderView();
        screen.find(ReverseButton.class).performClick();
        // renderMode is a private field read by reflection. The change reaches it through the
        // render path, so the looper is run for up to 2 s.
        assertTrue(screen.runUntil(2000, () -> ReflectionHelpers.getField(render, "renderMode") == FFSurfaceView.RenderMode.MIRROR_H));
        screen.find(ReverseButton.class).performClick();
        assertTrue(screen.runUntil(2000, () -> ReflectionHelpers.getField(render, "renderMode") == FFSurfaceView.RenderMode.NORMAL));
    }

    @Test
    public void aSwipeUpInTheMiddleSpeedsUpAndALongPressOnPlayResetsIt() throws Exception {
        viewModel.getFullMode().onNext(true);
        // A drag in the middle from half to a fifth of the height, which must raise the speed
        // above 1.0.
        screen.drag(0.5f, 0.5f, 0.5f, 0.2f);
        float speed = screen.player.getSpeed();
        assertTrue(speed > 1.0f);
        assertEquals(String.format("%.2fx", speed), ((TextView) screen.layout.findViewById(R.id.speedTextView)).getText().toString());

        // A long click on play must set the speed back to exactly 1.0.
        screen.find(PlayButton.class).performLongClick();
        assertEquals(1.0f, screen.player.getSpeed(), 0f);
    }

    @Test
    public void aSwipeUpOnTheRightRaisesTheVolume() throws Exception {
        viewModel.getFullMode().onNext(true);
        AudioManager audio = (AudioManager) screen.activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 3, so a rise can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        screen.drag(0.9f, 0.5f, 0.9f, 0.2f);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(volume > 3);
        // The volume seek bar must show the same value as the audio stream.
        assertEquals(volume, ((SeekBar) screen.layout.findViewById(R.id.volumeSeekBar)).getProgress());

        // The same upward swipe on the left side must leave the music volume unchanged.
        screen.drag(0.1f, 0.5f, 0.1f, 0.2f);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aSidewaysSwipeSeeksAndPlaysOn() throws Exception {
        viewModel.getFullMode().onNext(true);
        // A horizontal drag from 0.3 to 0.7 of the width. The progress bar then holds the target
        // in seconds, which must be at least 2.
        screen.drag(0.3f, 0.5f, 0.7f, 0.5f);
        int target = screen.find(ProgressSeekBar.class).getProgress();
        assertTrue(target >= 2);
        // The target is in seconds and the player's position is in µs, so target 4 waits for
        // 4,500,000 µs: playing must go on half a second past the seek.
        assertTrue(screen.runUntil(3000, () -> screen.playingPast(target * 1_000_000L + 500_000)));
    }

    @Test
    public void aDoubleTapOnTheRightSeeksForwardByTheInterval() throws Exception {
        // Before the double tap the position is under 1 s.
        assertTrue(screen.player.getCurrentPosition() < 1_000_000);
        screen.taps(0.8f, 0.5f, 2);
        // From under 1 s, a 5 s jump must pass 5,000,000 µs and stay under 6,000,000 µs, so the
        // jump is one interval and not more.
        assertTrue(screen.runUntil(3000, () -> screen.playingPast(5_000_000)));
        assertTrue(screen.player.getCurrentPosition() < 6_000_000);
    }

    @Test
    public void aPinchZoomsInAndKeepsWhereTheZoomedPictureWasMoved() throws Exception {
        viewModel.getFullMode().onNext(true);
        View render = screen.layout.getRenderView();
        // Two fingers spread from 0.1 to 0.9 of the width apart.
        screen.pinch(0.1f, 0.9f);
        assertTrue(render.getScaleX() > 1.1f);
        // A one-finger drag while zoomed must move the render view to the right.
        screen.drag(0.5f, 0.5f, 0.8f, 0.5f);
        float moved = render.getTranslationX();
        assertTrue(moved > 0);

        screen.pinch(0.1f, 0.9f);
        assertTrue(render.getScaleX() > 1.3f);
        // The second pinch must zoom further without resetting the translation the drag made.
        assertEquals(moved, render.getTranslationX(), 0f);
    }

    @Test
    public void thePlaylistOpenedAgainWhileItFadesOutStaysOpen() throws Exception {
        viewModel.getFullMode().onNext(true);
        PlaylistLayout playlist = screen.find(PlaylistLayout.class);
        screen.find(PlaylistButton.class).performClick();
        // The condition is never true, so this just runs the looper and real time for 400 ms to
        // let the opening animation finish.
        screen.runUntil(400, () -> false);
        assertEquals(View.VISIBLE, playlist.getVisibility());

        // Clicking the playlist starts hiding it, and reopening it at once during the fade must
        // leave it visible once the animations end.
        playlist.performClick();
        screen.find(PlaylistButton.class).performClick();
        screen.runUntil(400, () -> false);
        assertEquals(View.VISIBLE, playlist.getVisibility());
    }
}
