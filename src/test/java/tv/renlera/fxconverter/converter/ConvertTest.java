/*
 * End-to-end conversion tests. Each test makes a source clip in external Movies with the ffmpeg
 * command, opens ConverterActivity on its options screen as the file list would, chooses settings
 * through pickers and the trimmer, and presses Start. Robolectric only records the service start,
 * so convert builds ConverterService from that intent and runs it. waitFor then runs the main
 * looper while the service and ffmpeg work, until the progress screen's bottom button shows the
 * expected state. Results are read back with ffprobe and checked by stream fields and length;
 * screen, service and dst carry one run from helper to helper.
 */
package tv.renlera.fxconverter.converter;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.TestSupport;
import tv.renlera.fxconverter.activity.ConverterActivity;
import tv.renlera.fxconverter.service.ConverterService;
import tv.renlera.fxconverter.util.FileHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renlera.fxconverter.TestSupport.*;

/**
 * A file from the Videos tab through the options screen, the progress screen and ConverterService (Debian's
 * ffmpeg), the results checked with ffprobe.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
    private ServiceController<ConverterService> service;
    private ActivityController<ConverterActivity> screen;
    /**
     * Output path read from the start intent in convert and checked after the run.
     */
    private String dst;

    @Before
    public void grantStorage() {
        TestSupport.grantStorage();
        assertTrue(movies.mkdirs());
    }

    @Test
    public void videoToAnotherContainerSizeRateAndTrack() throws Exception {
        FragmentActivity activity = openOptions(clip("clip.mp4", 4));
        pick(activity, R.id.containerFormatTextView, "MKV");
        pick(activity, R.id.videoCodecTextView, "H264");
        pick(activity, R.id.videoSizeTextView, "176x144");
        pick(activity, R.id.videoFrameRateTextView, "5 fps");
        pick(activity, R.id.audioStreamTextView, "[2] STEREO / 44100 HZ");
        pick(activity, R.id.audioVolumeTextView, "50%");
        // Moving the left handle to a quarter of the width trims the 4 s clip to 4 × 0.75 = 3 s,
        // the length checked below within 0.3 s.
        drag(activity.findViewById(R.id.videoTrimmerView), 0f, 0.25f);

        convert(activity);
        waitForButton(activity, R.string.convert_completed);
        String probe = probe(dst);
        assertTrue(dst, dst.endsWith("/FXMedia/video/clip.mkv"));
        assertTrue(probe, probe.contains("format_name=matroska"));
        // The video stream must carry the chosen codec, size and rate, in ffprobe's field order.
        assertTrue(probe, probe.contains("codec_name=h264\ncodec_type=video\nwidth=176\nheight=144\navg_frame_rate=5/1"));
        // The first and last audio positions are equal only when there is exactly one audio
        // stream, so only the chosen stereo track is kept.
        assertEquals(probe, probe.indexOf("codec_type=audio"), probe.lastIndexOf("codec_type=audio"));
        assertTrue(probe, probe.contains("codec_type=audio\nchannels=2"));
        assertEquals(3.0, length(probe), 0.3);
        // The completion notice stays, and opens the outputs.
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5001);
        assertEquals("tv.renlera.fxconverter.show_convert_output", shadowOf(notice.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void videoToAudioOnly() throws Exception {
        FragmentActivity activity = openOptions(clip("clip.mp4", 4));
        // Switching to audio only makes the output an mp3 under FXMedia/audio.
        activity.findViewById(R.id.audioStreamRadioButton).performClick();
        idle();
        // Pressing at 0.99 takes the right handle and drops it at the middle, so 4 × 0.5 = 2 s
        // remain.
        drag(activity.findViewById(R.id.videoTrimmerView), 0.99f, 0.5f);

        convert(activity);
        waitForButton(activity, R.string.convert_completed);
        String probe = probe(dst);
        assertTrue(dst, dst.endsWith("/FXMedia/audio/clip.mp3"));
        assertTrue(probe, probe.contains("codec_name=mp3\ncodec_type=audio"));
        assertFalse(probe, probe.contains("codec_type=video"));
        assertEquals(2.0, length(probe), 0.3);
    }

    @Test
    public void stopCancelsAndLeavesNoPartialFile() throws Exception {
        // A 30 s source keeps ffmpeg busy long enough for the stop to land while the run is still
        // going.
        FragmentActivity activity = openOptions(clip("long.mp4", 30));
        pick(activity, R.id.containerFormatTextView, "WEBM");
        convert(activity);
        waitForButton(activity, R.string.stop_convert);
        // The output already exists mid-run, so its absence at the end shows that stopping deletes
        // the partial file.
        assertTrue(new File(dst).exists());
        assertEquals(5001, shadowOf(service.get()).getLastForegroundNotificationId());

        bottomButton(activity).performClick();
        idle();
        Fragment progress = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The confirm dialog is a DialogFragment tagged dialog in the progress fragment's child
        // manager.
        DialogFragment confirm = (DialogFragment) progress.getChildFragmentManager().findFragmentByTag("dialog");
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ConverterService.class);
        // Before confirming, ActivityManager is made to list ConverterService as running, as it
        // would be on a device during the run.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Robolectric only records the stop intent, so it is delivered to the same running service
        // as start id 2, after the first command's 1.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        // Waiting for the cancelled flag and then for the hidden progress bar lets the run finish
        // before the file and button checks.
        waitFor(() -> ConverterService.Companion.isCancelled());
        waitFor(() -> activity.findViewById(R.id.loadingProgressBar).getVisibility() == View.GONE);
        assertFalse(new File(dst).exists());
        assertEquals(app.getString(R.string.convert_stopped), bottomButton(activity).getText().toString());
    }

    @Test
    public void unreadableFileFails() throws Exception {
        File source = clip("clip.mp4", 2);
        FragmentActivity activity = openOptions(source);
        activity.findViewById(R.id.audioStreamRadioButton).performClick();
        idle();
        // The file is overwritten after the options screen has read its metadata, so the screen
        // opens normally and only the conversion meets the bad contents.
        try (FileWriter writer = new FileWriter(source)) {
            writer.write("not a video");
        }

        convert(activity);
        waitForButton(activity, R.string.convert_stopped);
        // A failure ends with the stopped button, the failed flag, no output file and an alert
        // titled with the failure text.
        assertTrue(ConverterService.Companion.isFailed());
        assertFalse(new File(dst).exists());
        android.app.AlertDialog alert = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.convert_failed), shadowOf(alert).getTitle().toString());
    }

    @Test
    public void sourceWithCoverArtOpens() throws Exception {
        File cover = new File(movies, "cover.png");
        // Builds a one-frame 64x64 red PNG and then muxes it as a second video stream marked
        // attached_pic beside the clip's streams, all copied without re-encoding.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=red:size=64x64", "-frames:v", "1", "-y", cover.getPath());
        File song = new File(movies, "song.mp4");
        run("ffmpeg", "-v", "error", "-i", clip("clip.mp4", 1).getPath(), "-i", cover.getPath(), "-map", "0", "-map", "1",
                "-c", "copy", "-disposition:v:1", "attached_pic", "-y", song.getPath());
        // The picture's frame rate is 0/0.
        FragmentActivity activity = openOptions(song);
        // Opening must still work and show MP4 for this MP4 source.
        assertEquals("MP4", ((TextView) activity.findViewById(R.id.containerFormatTextView)).getText().toString());
    }

    @Test
    public void formatOfAudioOnlyOrVideoOnlySource() throws Exception {
        File song = new File(movies, "song.mp4");
        // A 2 s sine gives an audio-only file, and testsrc below gives a video-only one; pick
        // fails unless the container is offered for that source.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=2", "-y", song.getPath());
        FragmentActivity activity = openOptions(song);
        pick(activity, R.id.containerFormatTextView, "M4A");
        assertEquals("M4A", ((TextView) activity.findViewById(R.id.containerFormatTextView)).getText().toString());
        File silent = new File(movies, "silent.mp4");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2", "-y", silent.getPath());
        activity = openOptions(silent);
        pick(activity, R.id.containerFormatTextView, "MKV");
        assertEquals("MKV", ((TextView) activity.findViewById(R.id.containerFormatTextView)).getText().toString());
    }

    @Test
    public void returningToProgressKeepsOneMonitorThread() throws Exception {
        FragmentActivity activity = openOptions(clip("clip.mp4", 2));
        pick(activity, R.id.containerFormatTextView, "MKV");
        convert(activity);
        // The number of threads named singleThreadContext right after Start is the baseline.
        long monitors = monitorThreads();
        // Three rounds of leaving and returning to the screen, then a wait until the count is back
        // to at most the baseline, so each return replaces the monitor rather than adding one.
        for (int i = 0; i < 3; i++) screen.pause().stop().start().resume();
        waitFor(() -> monitorThreads() <= monitors);
        waitForButton(activity, R.string.convert_completed);
    }

    private static long monitorThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("singleThreadContext")).count();
    }

    /** Video with a mono and a stereo audio track. */
    private File clip(String name, int seconds) throws Exception {
        File file = new File(movies, name);
        // Input 0 is 320x240 test video at 25 fps, and inputs 1 and 2 are 440 Hz and 880 Hz sines.
        // All three are mapped, the second audio stream is upmixed to two channels and the video
        // is coded as mpeg4, so stream 1 is mono and stream 2 is stereo, which the picker lists as
        // [2] STEREO.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-f", "lavfi", "-i", "sine=frequency=880:duration=" + seconds,
                "-map", "0", "-map", "1", "-map", "2", "-ac:a:1", "2", "-c:v", "mpeg4", "-y", file.getPath());
        return file;
    }

    /** As FileFragment's convert menu does. */
    private FragmentActivity openOptions(File file) {
        Intent intent = new Intent(app, ConverterActivity.class).setAction("tv.renlera.fxconverter.show_convert_option")
                .putExtra("videoMetadata", FileHelper.getVideoMetadata(file.getPath(), 1));
        screen = Robolectric.buildActivity(ConverterActivity.class, intent).setup();
        FragmentActivity activity = screen.get();
        // The trimmer's time text is filled in only after the screen has loaded the clip, so a
        // non-empty text marks the screen as ready for the pickers.
        waitFor(() -> ((TextView) activity.findViewById(R.id.trimmerSelectedTimeTextView)).length() > 0);
        idle();
        return activity;
    }

    /** Opens a picker and chooses the entry with this label. */
    private void pick(FragmentActivity activity, int id, String label) {
        activity.findViewById(id).performClick();
        idle();
        ListView list = latestDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched exactly on each adapter item's toString.
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    /** Drags a trimmer handle from one fraction of its width to another. */
    private void drag(View view, float from, float to) {
        // Events go at half height, with x as a fraction of the laid-out width; a width of 1000
        // and 0.25 give x = 250. Down, move and up share that y.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from * view.getWidth(), y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to * view.getWidth(), y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to * view.getWidth(), y, 0));
        idle();
    }

    /** Presses Start and runs the service with the intent that the progress screen sent. */
    private void convert(FragmentActivity activity) {
        activity.findViewById(R.id.startConvertButton).performClick();
        idle();
        // Start must have sent a service intent. Its filePathDst extra is the output path, and the
        // service is then created and run with it as start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        dst = start.getStringExtra("filePathDst");
        service = Robolectric.buildService(ConverterService.class, start).create().startCommand(0, 1);
    }

    private static Button bottomButton(FragmentActivity activity) {
        return activity.findViewById(R.id.bottomButton);
    }

    /** The progress screen shows this run's state on its button. */
    private void waitForButton(FragmentActivity activity, int text) {
        // Texts are compared, so the wait ends as soon as the button shows that string.
        waitFor(() -> app.getString(text).equals(bottomButton(activity).getText().toString()));
    }

    private static String probe(String path) throws Exception {
        // default=nw=1 prints bare key=value lines, stream fields first and then the format's.
        return run("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_name,codec_type,width,height,channels,avg_frame_rate:format=format_name,start_time,duration",
                "-of", "default=nw=1", path);
    }

    /** The length of the media from its start. */
    private static double length(String probe) {
        // For example, start_time 0.000 and duration 3.020 give 3.02 s.
        return value(probe, "duration") - value(probe, "start_time");
    }

    private static double value(String probe, String key) {
        // (?m) makes ^ and $ match per line, so only lines starting with key= count. The last
        // match is used, and a missing key leaves null, which parseDouble rejects.
        Matcher m = Pattern.compile("(?m)^" + key + "=(.*)$").matcher(probe);
        String last = null;
        while (m.find()) last = m.group(1);
        return Double.parseDouble(last);
    }

    /** Runs the main looper, while the service and ffmpeg work, until done. */
    private static void waitFor(BooleanSupplier done) {
        // 1500 tries with 20 ms sleeps allow at least 30 s of real time, instead of the shared
        // default of about 5 s.
        TestSupport.waitFor(1500, 20, done);
    }
}
