/*
 * Tests the Outputs tab of HomeActivity as a finished conversion reaches it, through
 * ConverterActivity and its show_convert_output intent. Each test writes real media files with
 * ffmpeg under FXMedia in external storage, calls open() to let ConverterActivity pass the file
 * path on to HomeActivity, and then reads the rows of the RecyclerView tagged with the media kind.
 * The first test checks newest-first order, then share and delete from a row's menu. The second
 * checks that rows recycled by a fast scroll away and back still show their own durations.
 */
package tv.renlera.fxconverter.converter;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.renlera.fxconverter.HomeActivity;
import tv.renlera.fxconverter.MyApplication;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.activity.ConverterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renlera.fxconverter.TestSupport.*;

/**
 * The Outputs tab, opened as a finished conversion opens it: newest first, share, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class OutputsTabTest {
    /**
     * Used only to look up the menu strings that chooseMenu matches.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsNewestFirstSharesAndDeletes() throws Exception {
        grantStorage();
        File dir = new File(Environment.getExternalStorageDirectory(), "FXMedia/video");
        // mkdirs returns false when the folder already exists, so leftover storage from another
        // run fails the test here.
        assertTrue(dir.mkdirs());
        File old = new File(dir, "old.mp4");
        File latest = new File(dir, "new.mp4");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10", "-y", old.getPath());
        // Files.copy keeps the content but not the modification time, so the two files differ only
        // in their timestamps.
        Files.copy(old.toPath(), latest.toPath());
        // Sets old.mp4 one minute (60000 ms) before new.mp4, which fixes the expected order as new
        // then old.
        assertTrue(old.setLastModified(latest.lastModified() - 60_000));

        // The path of a video file makes HomeActivity show the VIDEO page, which is the page
        // list() reads.
        HomeActivity activity = open(latest);
        // The list fills in asynchronously, so the order is polled rather than read once.
        waitFor(() -> names(activity).equals(Arrays.asList("new.mp4", "old.mp4")));

        // Row 0 is new.mp4, as the wait above has just shown.
        chooseMenu(list(activity).getChildAt(0), app.getString(R.string.menu_share));
        // The share intent is started as a chooser, and the intent to be shared is the one carried
        // in its EXTRA_INTENT.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is a content URI from the app's provider authority, not a plain file
        // path.
        assertEquals("tv.renlera.fxconverter.provider", ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // Row 0 is still new.mp4; the file is checked gone right after the menu choice, while the
        // row is only waited for.
        chooseMenu(list(activity).getChildAt(0), app.getString(R.string.menu_delete));
        assertFalse(latest.exists());
        waitFor(() -> names(activity).equals(Arrays.asList("old.mp4")));
    }

    /** Each row shows its own file's duration after the list is scrolled pages away and back at once. */
    @Test
    public void aRowScrolledAwayAndBackShowsItsOwnDuration() throws Exception {
        grantStorage();
        // The same check runs on the video page and then on the audio page.
        for (String kind : new String[]{"video", "audio"}) {
            File dir = new File(Environment.getExternalStorageDirectory(), "FXMedia/" + kind);
            assertTrue(dir.mkdirs());
            File first = new File(dir, "00." + (kind.equals("video") ? "mp4" : "m4a"));
            // A test pattern gives a video file and a sine tone gives an audio file, each one
            // second long.
            run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", kind.equals("video") ? "testsrc=duration=1:size=160x120" : "sine=duration=1", "-y", first.getPath());
            for (int i = 0; i < 20; i++) {
                // Builds names 00 to 19 with the extension of the first file, e.g. i = 7 gives
                // "07.mp4" on the video pass.
                File file = new File(dir, String.format("%02d.", i) + first.getName().substring(3));
                // Index 0 is the file ffmpeg has just written, so only indexes 1 to 19 are copies.
                if (i > 0) Files.copy(first.toPath(), file.toPath());
                // Gives each path its own duration in ms, from 61000 for 00 up to 1220000 for 19,
                // so a row that shows another file's duration gives a different text.
                ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, (i + 1) * 61000L + "");
            }
            // Opening with 00's path picks the page of that kind.
            View page = open(first).getWindow().getDecorView();
            // the list's page is made once the main looper runs
            waitFor(() -> page.findViewWithTag(kind.toUpperCase()) != null);
            RecyclerView list = page.findViewWithTag(kind.toUpperCase());
            // Waits until more than one row is laid out and every visible row has its duration
            // text.
            waitFor(() -> list.getChildCount() > 1 && !durations(list).containsValue(""));
            // The reference snapshot of name to duration for the rows at the top of the list.
            Map<String, String> shown = durations(list);

            // The rows further down show no duration until theirs is probed, which ends after the list is back.
            list.scrollBy(0, 3 * list.getHeight());
            Map<String, String> below = durations(list);
            // The map itself is the failure message, so any row that already shows a duration is
            // named.
            assertTrue(below.toString(), below.values().stream().allMatch(String::isEmpty));
            // The list goes back at once, while the probes started for the rows below are still
            // running.
            list.scrollBy(0, -3 * list.getHeight());
            // The probe results are kept in MyApplication.outputDuration by full path; waiting on
            // every name seen below makes sure all late results exist.
            waitFor(() -> below.keySet().stream().allMatch(name -> MyApplication.outputDuration.containsKey(new File(dir, name).getPath())));
            // Gives the finished probes time to post their results before idle() runs the main
            // looper.
            Thread.sleep(200);
            idle();
            // Late results must not have overwritten the rows now shown at the top again.
            assertEquals(shown, durations(list));
        }
    }

    /**
     * Starts ConverterActivity as a finished conversion does and builds HomeActivity from the
     * intent it starts.
     */
    private HomeActivity open(File output) {
        ConverterActivity converter = Robolectric.buildActivity(ConverterActivity.class,
                new Intent("tv.renlera.fxconverter.show_convert_output").putExtra("filePathDst", output.getPath())).setup().get();
        // ConverterActivity only forwards the output and finishes itself.
        assertTrue(converter.isFinishing());
        return Robolectric.buildActivity(HomeActivity.class, shadowOf(converter).getNextStartedActivity()).setup().get();
    }

    /** File name to duration text of the rows shown. */
    private static Map<String, String> durations(RecyclerView list) {
        // Only attached children are read, so rows scrolled out of view are absent from the map.
        Map<String, String> durations = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            durations.put(((TextView) row.findViewById(R.id.fileNameTextView)).getText().toString(),
                    ((TextView) row.findViewById(R.id.formatDurationTextView)).getText().toString());
        }
        return durations;
    }

    private static RecyclerView list(HomeActivity activity) {
        // Reads only the video page, which the first test opens.
        return activity.getWindow().getDecorView().findViewWithTag("VIDEO");
    }

    private static List<String> names(HomeActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(activity);
        // The null check lets names() return an empty list while the page is not built yet, so
        // waitFor can keep polling.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fileNameTextView)).getText().toString());
        }
        return names;
    }
}
