package tv.renlera.fxconverter.converter;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.renlera.fxconverter.HomeActivity;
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
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsNewestFirstSharesAndDeletes() throws Exception {
        grantStorage();
        File dir = new File(Environment.getExternalStorageDirectory(), "FXMedia/video");
        assertTrue(dir.mkdirs());
        File old = new File(dir, "old.mp4");
        File latest = new File(dir, "new.mp4");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10", "-y", old.getPath());
        Files.copy(old.toPath(), latest.toPath());
        assertTrue(old.setLastModified(latest.lastModified() - 60_000));

        ConverterActivity converter = Robolectric.buildActivity(ConverterActivity.class,
                new Intent("tv.renlera.fxconverter.show_convert_output").putExtra("filePathDst", latest.getPath())).setup().get();
        assertTrue(converter.isFinishing());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, shadowOf(converter).getNextStartedActivity()).setup().get();
        waitFor(() -> names(activity).equals(Arrays.asList("new.mp4", "old.mp4")));

        chooseMenu(list(activity).getChildAt(0), app.getString(R.string.menu_share));
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("tv.renlera.fxconverter.provider", ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        chooseMenu(list(activity).getChildAt(0), app.getString(R.string.menu_delete));
        assertFalse(latest.exists());
        waitFor(() -> names(activity).equals(Arrays.asList("old.mp4")));
    }

    private static RecyclerView list(HomeActivity activity) {
        return activity.getWindow().getDecorView().findViewWithTag("VIDEO");
    }

    private static List<String> names(HomeActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(activity);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fileNameTextView)).getText().toString());
        }
        return names;
    }
}
