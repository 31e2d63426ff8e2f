/*
 * Plays generated clips that have subtitle files beside them or an embedded track made with
 * ffmpeg. Each text the subtitle view takes is recorded with the play position in ms, so the tests
 * can check when a cue appears and when the view is emptied. makeClips writes an SRT, an EUC-KR
 * SMI and a frame-numbered SUB once for the class. Each test builds a new PlayerScreen, calls
 * watch before playback starts so that no change is missed, and destroys the layout afterwards.
 */
package tv.renlera.fxconverter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.renlera.fxconverter.TestSupport.*;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.renlera.fxconverter.HomeActivity;
import tv.renlera.fxconverter.PacedAudioTrack;
import tv.renlera.fxconverter.Prefs;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.manager.PlaybackController.PlayerState;
import tv.renlera.fxconverter.model.VideoMetadata;
import tv.renlera.fxconverter.view.component.PlayButton;

/**
 * Subtitle files beside a clip (or chosen for it in the file menu) and an embedded track shown under
 * the playing picture: each cue from its start to its end, and nothing after; and the subtitle's
 * edit mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class SubtitleFilesTest {
    /**
     * A class rule, so the clips and subtitle files made once in makeClips serve every test.
     */
    @ClassRule public static TemporaryFolder dir = new TemporaryFolder();
    private static File clip;
    private static File framed;

    private PlayerScreen screen;
    /** Each text the subtitle view took, with the play position (ms) at that moment. */
    private final List<String> texts = new ArrayList<>();
    /**
     * Kept in step with texts: each index holds the position at which the matching text was set.
     */
    private final List<Long> times = new ArrayList<>();

    @BeforeClass
    public static void makeClips() throws Exception {
        clip = PlayerScreen.clip(dir.getRoot(), "clip.mp4");
        // The cue runs from 2.4 s to 3.4 s.
        write("clip.srt", "1\n00:00:02,400 --> 00:00:03,400\nSRT cue\n", "UTF-8");
        // Encoded in EUC-KR. The second SYNC, holding &nbsp;, ends the cue at 3400 ms.
        write("clip.smi", "<SAMI><BODY>\n<SYNC Start=2400><P Class=KRCC>자막 cue\n"
                + "<SYNC Start=3400><P Class=KRCC>&nbsp;\n</BODY></SAMI>\n", "EUC-KR");
        // A copy under its own name, so only framed.sub sits beside it. Its frames 60 and 85 at 25
        // fps give 2.4 s and 3.4 s, the same times as the SRT cue.
        framed = new File(dir.getRoot(), "framed.mp4");
        Files.copy(clip.toPath(), framed.toPath());
        // frames 60 to 85 at 25 frames a second
        write("framed.sub", "{60}{85}SUB cue\n", "UTF-8");
    }

    private static void write(String name, String text, String charset) throws Exception {
        // Written in the given charset, so the player has to read that encoding.
        Files.write(new File(dir.getRoot(), name).toPath(), text.getBytes(Charset.forName(charset)));
    }

    @Before
    public void open() {
        screen = new PlayerScreen();
    }

    @After
    public void close() {
        // Clears the handler set in ofTwoQuickChoices, so it does not outlive its test on the
        // shared thread.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        screen.layout.destroy();
    }

    private void playAndWatch(VideoMetadata metadata) throws Exception {
        // The listener goes on before playback, so the first text change is recorded.
        watch();
        screen.play(metadata, 0);
        // 3.9 s lies past the cue end of 3.4 s plus a poll, so the emptying of the view has been
        // recorded.
        assertTrue(screen.runUntil(5000, () -> screen.playingPast(3_900_000)));
    }

    private void watch() {
        TextView view = screen.layout.findViewById(R.id.subtitleView);
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
                // The player's position is in µs, so dividing by 1000 records ms.
                times.add(screen.player.getCurrentPosition() / 1000);
            }
        });
    }

    /** The cue shows within a poll (300 ms, and some slack) of its start, and the view empties as soon after its end. */
    private void assertShown(String cue, long startMs, long endMs) {
        int shown = assertShownFrom(cue, startMs);
        // When no empty text follows, indexOf gives -1 and adding shown gives shown - 1. For shown
        // = 2 that is 1, which fails the next check.
        int cleared = texts.subList(shown, texts.size()).indexOf("") + shown;
        assertTrue(texts.toString(), cleared > shown);
        assertWithin(endMs, times.get(cleared));
    }

    private int assertShownFrom(String cue, long startMs) {
        int shown = texts.indexOf(cue);
        assertTrue(texts.toString(), shown >= 0);
        assertWithin(startMs, times.get(shown));
        return shown;
    }

    private static void assertWithin(long expectedMs, long ms) {
        // For an expected 2400 ms, any time from 2350 to 3000 ms passes.
        assertTrue(ms + " ms for " + expectedMs, ms >= expectedMs - 50 && ms <= expectedMs + 600);
    }

    @Test
    public void theSrtBesideTheClipShowsItsCueUntilItsEnd() throws Exception {
        playAndWatch(stored(clip));
        assertShown("SRT cue", 2400, 3400);
    }

    @Test
    public void aSmiChosenInTheFileMenuComesBeforeTheFilesBesideTheClip() throws Exception {
        HomeActivity home = chooseInMovies(R.string.menu_subtitle, clip, new File(dir.getRoot(), "clip.srt"),
                new File(dir.getRoot(), "clip.smi")).get();
        click(rowOf(findText(latestDialog().getWindow().getDecorView(), "clip.smi")));
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));

        // The first screen is destroyed and replaced by one that wraps the home activity's own
        // player layout, where the chosen clip is expected to play.
        screen.layout.destroy();
        screen = new PlayerScreen(home);
        watch();
        // play is not called here, so the longer wait covers playback that starts on the home
        // screen.
        assertTrue(screen.runUntil(8000, () -> screen.playingPast(3_900_000)));
        // The SMI cue must show even though clip.srt also sits beside the clip.
        assertShown("자막 cue", 2400, 3400);
    }

    /** The clip as name.mkv with an embedded subtitle track of one cue, from 1 s to 30 s. */
    private static File embedded(String name, String cue) throws Exception {
        // The cue runs from 1 s to 30 s, past the end of the 10 s clip, so these tests check only
        // its start.
        write(name + "-cue.srt", "1\n00:00:01,000 --> 00:00:30,000\n" + cue + "\n", "UTF-8");
        File mkv = new File(dir.getRoot(), name + ".mkv");
        // Copies the clip's streams and adds the SRT as an srt subtitle stream in the mkv.
        run("ffmpeg", "-v", "error", "-y", "-i", clip.getPath(), "-i", new File(dir.getRoot(), name + "-cue.srt").getPath(),
                "-map", "0", "-map", "1", "-c", "copy", "-c:s", "srt", mkv.getPath());
        return mkv;
    }

    @Test
    public void anEmbeddedTrackShowsItsCueWhenNothingIsBesideTheClip() throws Exception {
        playAndWatch(stored(embedded("embedded", "Embedded cue")));
        assertShownFrom("Embedded cue", 1000);
    }

    @Test
    public void anEmbeddedCueOfFiveLettersShows() throws Exception {
        playAndWatch(stored(embedded("five", "Five!")));
        assertTrue(texts.toString(), texts.contains("Five!"));
    }

    @Test
    public void aSeekBackToTheStartShowsTheEmbeddedCueAgain() throws Exception {
        watch();
        // Starts past 1.5 s, so the cue starting at 1 s has already been shown once.
        screen.play(stored(embedded("again", "Embedded cue")), 1_500_000);
        assertTrue(screen.runUntil(2000, () -> texts.contains("Embedded cue")));
        assertTrue(screen.player.seekAndSync(0));
        // A later index than the first means the cue was set again after the seek to 0.
        assertTrue(texts.toString(), screen.runUntil(4000, () -> texts.lastIndexOf("Embedded cue") > texts.indexOf("Embedded cue")));
    }

    @Test
    public void ofTwoQuickChoicesTheLastOneShows() throws Exception {
        File mkv = embedded("chosen", "Embedded cue");
        Files.copy(new File(dir.getRoot(), "clip.srt").toPath(), new File(dir.getRoot(), "chosen.srt").toPath());
        // what ends the app on Android (an exception on the main thread) fails the test
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> { throw new AssertionError(e); });
        watch();
        screen.play(stored(mkv), 0);
        // Two entries are expected, the file beside the clip and the embedded track.
        assertTrue(screen.runUntil(2000, () -> screen.player.getSubtitleList().size() == 2));
        // the embedded track, then straight back to the file beside the clip
        screen.player.setSubtitleTrack(1);
        screen.player.setSubtitleTrack(0);
        assertTrue(screen.runUntil(5000, () -> screen.playingPast(3_900_000)));
        assertShown("SRT cue", 2400, 3400);
        // The embedded cue must never have been shown, not even briefly.
        assertFalse(texts.toString(), texts.contains("Embedded cue"));
    }

    @Test
    public void aFrameBasedSubFollowsTheFrameRate() throws Exception {
        playAndWatch(stored(framed));
        assertShown("SUB cue", 2400, 3400);
    }

    @Test
    public void anEditedColourIsSavedAndAppliedWhenEditingEnds() throws Exception {
        screen.play(stored(clip), 300_000);
        screen.find(PlayButton.class).getUiContext().getFullMode().onNext(true);
        EditableSubtitleView editable = screen.find(EditableSubtitleView.class);

        // A long click enters the edit mode, which must pause playback.
        editable.findViewById(R.id.group_subtitle).performLongClick();
        assertEquals(PlayerState.PAUSE, screen.player.getState());
        ((ViewGroup) editable.findViewById(R.id.group_color)).getChildAt(1).performClick();
        // A click on clickView ends editing, which must resume playback.
        screen.layout.findViewById(R.id.clickView).performClick();

        assertEquals(PlayerState.PLAY, screen.player.getState());
        // The default of 0 makes a missing save fail. The chosen colour must be both stored and
        // applied to the text.
        assertEquals(0xFFFFE459, Prefs.getInt(Prefs.subtitleColor, 0));
        assertEquals(0xFFFFE459, ((TextView) screen.layout.findViewById(R.id.subtitleView)).getCurrentTextColor());
    }
}
