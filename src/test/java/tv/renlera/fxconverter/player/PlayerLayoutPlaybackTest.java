/*
 * Plays real clips through PlayerLayout under Robolectric with the PacedAudioTrack shadow.
 * makeClips writes a 3-second mpeg4/aac clip as b.mp4, copies it to a.mp4 and c.mp4, and adds a
 * broken.mp4 that is not a video; each test gets a new PlayerLayout in a plain AppCompatActivity.
 * runUntil is the test's clock: it polls a condition while letting the main looper run in 20 ms
 * steps, and for each new SurfaceView render view it calls surfaceCreated on the FxPlayer found
 * among the holder's callbacks. That player is kept in the player field, which position(),
 * playingPast() and playing() read.
 */
package tv.renlera.fxconverter.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import tv.renlera.fxconverter.HomeActivity;
import tv.renlera.fxconverter.PacedAudioTrack;
import tv.renlera.fxconverter.MyApplication;
import tv.renlera.fxconverter.Prefs;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.TestSupport;
import tv.renlera.fxconverter.ad.DecoderType;
import tv.renlera.fxconverter.fragment.BaseFragment;
import tv.renlera.fxconverter.manager.PlaybackController.PlayerState;
import tv.renlera.fxconverter.model.VideoMetadata;
import tv.renlera.fxconverter.view.PlayerLayout;
import tv.renlera.fxconverter.view.component.PrevButton;
import tv.renlera.fxconverter.view.component.RotationButton;
import tv.renlera.fxconverter.view.gl.SurfaceTextureHolder;
import tv.renlera.medialibrary.FFSurfaceView;

/**
 * Plays clips made with Debian's ffmpeg through PlayerLayout. MediaCodec decodes nothing here, so
 * HWP falls back to the SW decoders (the native library). The render surfaces PlayerLayout adds
 * are "created" as Android would, and the AudioTrack takes its samples at their real rate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class PlayerLayoutPlaybackTest {
    /**
     * One folder for the whole class, removed by the rule after the last test.
     */
    @ClassRule public static TemporaryFolder dir = new TemporaryFolder();
    private static File folder;

    /**
     * Replaced by the home screen's layout in the rotation test, so tearDown destroys whichever is
     * current.
     */
    private PlayerLayout layout;
    /**
     * Null until runUntil finds the FxPlayer on a render surface.
     */
    private FxPlayer player;
    /**
     * Render views whose surface has already been created, so each view gets surfaceCreated once.
     */
    private final Set<View> created = new HashSet<>();

    @BeforeClass
    public static void makeClips() throws Exception {
        folder = dir.newFolder("Movies");
        File clip = new File(folder, "b.mp4");
        // At 25 fps, -g 25 puts a keyframe every second.
        TestSupport.run("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=duration=3:size=160x120:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=3",
                "-c:v", "mpeg4", "-g", "25", "-c:a", "aac", clip.getPath());
        // Identical copies, so that in name order a and c sit on either side of b.
        Files.copy(clip.toPath(), new File(folder, "a.mp4").toPath());
        Files.copy(clip.toPath(), new File(folder, "c.mp4").toPath());
        // Bytes that no decoder can open, for the codec error test.
        Files.write(new File(folder, "broken.mp4").toPath(), "not a video".getBytes());
    }

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        layout = new PlayerLayout(activity);
        activity.setContentView(layout);
        // as the hosting screen does on its onResume
        layout.onResume();
    }

    @After
    public void tearDown() {
        layout.destroy();
    }

    private static VideoMetadata stored(String name) {
        // The metadata record TestSupport gives for a clip in the shared folder.
        return TestSupport.stored(new File(folder, name));
    }

    private void play(VideoMetadata metadata, boolean fromBeginning) {
        // Always asks for the SW decoder and the NORMAL render mode; fromBeginning is the only
        // choice the tests vary.
        layout.play(layout.getContext(), metadata, -1.0f, DecoderType.SW, fromBeginning, FFSurfaceView.RenderMode.NORMAL, 0, null);
    }

    /**
     * Runs the main looper along with real time, and creates each new render surface, until done
     * or the time is up.
     */
    private boolean runUntil(long timeoutMs, BooleanSupplier done) throws InterruptedException {
        // The limit is real time, as the decoder and audio threads run in real time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            View view = layout.getRenderView();
            if (view instanceof SurfaceView && created.add(view)) {
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
                // Loops over a copy, so the loop is unaffected if the callback list changes while
                // surfaceCreated runs.
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    if (callback instanceof FxPlayer) {
                        player = (FxPlayer) callback;
                        // the fake holder has no Surface, which ExoPlayer (HW) draws into
                        player.surfaceCreated(player.getDecodeMode() == DecoderType.HW
                                ? new SurfaceTextureHolder(new SurfaceTexture(0)) : holder);
                    }
                }
            }
            if (done.getAsBoolean()) {
                return true;
            }
            // Gives the player's own threads real time between polls.
            Thread.sleep(20);
            // The audio thread answers the video thread's seek handshake well before the main
            // thread runs on a device; here the main looper waits for it.
            // (a seek is pending from seekAndSync until the video thread enters SEEK_WAIT)
            if (player == null || (!player.isSeeking()
                    && player.getState() != PlayerState.SEEK_WAIT && player.getState() != PlayerState.SEEK)) {
                // The main looper is moved on by the same 20 ms only when no seek is in progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        }
        // The time ran out before done was true.
        return false;
    }

    private long position() {
        return player.getCurrentPosition();
    }

    /** Playing, with the audio clock at us or later (it reads 0 until the first samples after a start or seek). */
    private boolean playingPast(long us) {
        // A reading of Long.MAX_VALUE does not count as playing past us.
        return player != null && player.getState() == PlayerState.PLAY
                && position() >= us && position() < Long.MAX_VALUE;
    }

    @Test
    public void previewPlaysTheTrimRangeWithTheSwDecoderToItsEnd() throws Exception {
        // Sample count before this test, so only the samples written from here on are counted.
        long written = PacedAudioTrack.samples.get();
        // A trim range from 1000 to 2500 ms; positions are read in µs, hence the 1_000_000 and
        // 2_500_000 below.
        layout.playFromPosition(stored("b.mp4"), 0, 1000L, 2500L);

        assertTrue(runUntil(8000, () -> playingPast(1)));
        // HWP found no MediaCodec track here and fell back to the native decoders
        assertEquals(DecoderType.SW, player.getDecodeMode());
        long first = position();
        // Playback starts within 200 ms of the range start.
        assertEquals(1_000_000, first, 200_000);

        View ranged = layout.getRenderView();
        // A one-element array so the lambda can keep the highest position it sees.
        long[] last = {first};
        // at the end of the range PlayerLayout starts the range again on a new render view
        assertTrue(runUntil(6000, () -> {
            // A new render view means the range has ended and started again.
            if (layout.getRenderView() != ranged) return true;
            if (position() < Long.MAX_VALUE) last[0] = Math.max(last[0], position());
            return false;
        }));
        // The highest position reached is within 150 ms of the range end.
        assertEquals(2_500_000, last[0], 150_000);
        // Audio samples must have been written while the range played.
        assertTrue(PacedAudioTrack.samples.get() - written > 44100);
    }

    @Test
    public void pauseHoldsThePositionAndASeekLandsNearItsTarget() throws Exception {
        play(stored("b.mp4"), true);
        assertTrue(runUntil(8000, () -> playingPast(300_000)));

        layout.pause();
        // Lets the pause take hold before the position is read.
        runUntil(200, () -> false);
        long paused = position();
        runUntil(600, () -> false);
        // 600 ms later the position has not moved.
        assertEquals(paused, position());

        player.play();
        // Playback is resumed first, then a seek to 2 s is asked for, which must be accepted.
        assertTrue(player.seekAndSync(2_000_000));
        assertTrue(runUntil(3000, () -> playingPast(2_000_000)));
        // The seek lands within 300 ms of its target.
        assertEquals(2_000_000, position(), 300_000);
    }

    @Test
    public void resumeStartsFromThePositionSavedWhenThePlayerClosed() throws Exception {
        play(stored("b.mp4"), true);
        assertTrue(runUntil(8000, () -> playingPast(1_500_000)));
        // Closing the player after 1.5 s of play stores the position, which is read back below.
        layout.destroy();

        VideoMetadata saved = stored("b.mp4");
        assertTrue(saved._playedTimeSec >= 1);
        // Cleared so runUntil picks up the player of the new render view.
        player = null;
        play(saved, false);
        assertTrue(runUntil(8000, () -> playingPast(1)));
        // Starts at 1 s or later, not from the beginning.
        assertTrue(position() >= 1_000_000);
    }

    @Test
    public void theRotationButtonTurnsTheHomeScreenAndItsInlinePlayerPlaysOn() throws Exception {
        ActivityController<HomeActivity> controller = TestSupport.chooseInMovies(R.string.menu_play, new File(folder, "b.mp4"));
        HomeActivity home = controller.get();
        // The test's own layout is dropped in favour of the home screen's inline player.
        layout.destroy();
        layout = home.getPlayerLayout();
        assertTrue(runUntil(8000, () -> playingPast(500_000)));

        TestSupport.find(layout, RotationButton.class).performClick();
        // The button asks for sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, home.getRequestedOrientation());
        long turned = position();
        // The landscape qualifier plus configurationChange stand for the turn of the device.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The same activity instance handles the change instead of being recreated.
        assertSame(home, controller.get());
        // Playback goes on for at least 300 ms past where it was turned.
        assertTrue(runUntil(2000, () -> playingPast(turned + 300_000)));
    }

    @Test
    public void nextAndPreviousWalkTheFoldersPlaylist() {
        // Name order makes the folder a, b, c.
        Prefs.setSortType(BaseFragment.SortOrder.NAMEASC);
        stored("a.mp4");
        stored("c.mp4");
        // An FxPlayer built directly, with no surface, is enough to ask for its neighbours.
        FxPlayer fxPlayer = new FxPlayer(stored("b.mp4"));

        assertEquals(new File(folder, "c.mp4").getPath(), fxPlayer.getNextMetadata()._fullPath);
        assertEquals(new File(folder, "a.mp4").getPath(), fxPlayer.getPreviousMetadata()._fullPath);
    }

    @Test
    public void thePreviousButtonPlaysThePreviousItemOfTheFolder() throws Exception {
        Prefs.setSortType(BaseFragment.SortOrder.NAMEASC);
        stored("a.mp4");
        stored("c.mp4");
        play(stored("b.mp4"), true);
        assertTrue(runUntil(8000, () -> playingPast(1)));
        // With b playing in name order, Previous must move to a.
        TestSupport.find(layout, PrevButton.class).performClick();
        assertTrue(runUntil(8000, () -> playing(new File(folder, "a.mp4")) && playingPast(1)));
    }

    @Test
    public void atTheEndAutoNextPlaysTheNextItemAndAfterTheLastOnlyRepeatGoesRound() throws Exception {
        // a clip of 3 s or less ends with its video stream, a longer one with its audio, a second before its end
        File next = dir.newFolder("Next"), first = new File(next, "a.mp4"), last = new File(next, "b.mp4");
        for (File clip : new File[]{first, last}) {
            // The first clip is 2 s long and the last 4 s, the two cases of the comment above.
            String duration = clip == first ? "2" : "4";
            TestSupport.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=" + duration + ":size=160x120:rate=25",
                    "-f", "lavfi", "-i", "sine=duration=" + duration, "-c:v", "mpeg4", "-c:a", "aac", clip.getPath());
        }
        Prefs.setSortType(BaseFragment.SortOrder.NAMEASC);
        TestSupport.stored(last);
        play(TestSupport.stored(first), true);
        // When a.mp4 ends, auto-next plays b.mp4, the next name.
        assertTrue(runUntil(15000, () -> playing(last) && playingPast(1)));
        assertTrue(runUntil(15000, () -> playingPast(2_900_000)));
        // After the last clip ends, the list does not wrap back to a.mp4 within 3 s.
        assertFalse(runUntil(3000, () -> playing(first)));

        // After the sequence control is clicked, the first clip must play again.
        layout.findViewById(R.id.sequence).performClick();
        assertTrue(runUntil(15000, () -> playing(first)));
    }

    private boolean playing(File clip) {
        // Compares the full path of the metadata the player holds.
        return player != null && player.getMetadata()._fullPath.equals(clip.getPath());
    }

    @Test
    public void aFileNoDecoderCanOpenEndsInTheCodecError() throws Exception {
        // The expected toast text once no decoder can open the file.
        String error = MyApplication.getInstance().getString(R.string.err_all_codec);
        // Passes null as the decoder type, unlike play(), which always gives SW.
        layout.play(layout.getContext(), stored("broken.mp4"), -1.0f, null, true, FFSurfaceView.RenderMode.NORMAL, 0, null);

        // A long limit, as the error comes only after the decoders have been tried.
        assertTrue(runUntil(20000, () -> error.equals(ShadowToast.getTextOfLatestToast())));
        // The layout hides itself after the error.
        assertEquals(View.GONE, layout.getVisibility());
        // A player was still created for the file before it failed.
        assertNotNull(player);
    }
}
