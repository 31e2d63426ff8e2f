/*
 * Tests the Videos tab of HomeActivity from a cold start. Before each test one 1-second clip with
 * video and audio is written to Movies in external storage; start() waits until the scan shows the
 * Movies folder, and openFolder() opens it and returns the clip's row. The tests then use the row
 * menu (rename, delete, secret move, select), the options menu (sort, select all, delete), Back,
 * the Settings tab's thumbnail switch and the show_convert_output intent. Scans and list updates
 * finish asynchronously, so results are polled with waitFor. copy() adds clips with older
 * timestamps, which makes the newest-first order known in advance.
 */
package tv.renlera.fxconverter.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import tv.renlera.fxconverter.HomeActivity;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.fragment.FolderFragment;
import tv.renlera.fxconverter.view.EmptyRecyclerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renlera.fxconverter.TestSupport.*;

/**
 * The Videos tab from the start of the app: the scan of a folder put in storage, the folder's files and their
 * context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class VideosTabTest {
    /**
     * Both fields are set again by putVideoInStorage before each test.
     */
    private File folder;
    private File clip;

    @Before
    public void putVideoInStorage() throws Exception {
        grantStorage();
        folder = new File(Environment.getExternalStorageDirectory(), "Movies");
        // mkdirs returns false when the folder is already there, so only fresh storage passes.
        assertTrue(folder.mkdirs());
        clip = new File(folder, "clip.mp4");
        // Muxes a one-second test pattern with a one-second tone; -shortest ends the file with the
        // shorter input.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=duration=1", "-shortest", "-y", clip.getPath());
    }

    private HomeActivity start() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The folder name appears only once the scan has found the clip.
        waitFor(() -> findText(activity.getWindow().getDecorView(), "Movies") != null);
        return activity;
    }

    private View openFolder(HomeActivity activity) {
        rowOf(findText(activity.getWindow().getDecorView(), "Movies")).performClick();
        // Rows show the title without its extension, so "clip" marks clip.mp4.
        waitFor(() -> findText(activity.getWindow().getDecorView(), "clip") != null);
        // Returns the clip's row so callers can open its menu.
        return rowOf(findText(activity.getWindow().getDecorView(), "clip"));
    }

    /** Another video in the folder, modified the given minutes before the first one. */
    private File copy(String name, int minutesOlder) throws Exception {
        File file = new File(folder, name);
        Files.copy(clip.toPath(), file.toPath());
        // Converts minutes to ms in long arithmetic, e.g. 2 minutes gives a timestamp 120000 ms
        // before the clip's.
        assertTrue(file.setLastModified(clip.lastModified() - minutesOlder * 60000L));
        return file;
    }

    /**
     * Returns the visible titles in List.toString form, e.g. "[clip, b, a]", so whole orders
     * compare as one string.
     */
    private static String titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles.toString();
    }

    @Test
    public void startsToTheVideosTabWithTheFolderFoundInStorage() throws Exception {
        HomeActivity activity = start();
        View row = rowOf(findText(activity.getWindow().getDecorView(), "Movies"));
        // Movies holds only clip.mp4, so its count reads 1.
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_count)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.group_splash).getVisibility());
        // The folder list is the resumed FolderFragment, i.e. the Videos tab is the one shown.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FolderFragment && f.isResumed()));
    }

    @Test
    public void aFolderOpensToItsFiles() throws Exception {
        HomeActivity activity = start();
        View row = openFolder(activity);
        // The format column shows the extension of clip.mp4 in capitals.
        assertEquals("MP4", ((TextView) row.findViewById(R.id.tv_format)).getText().toString());
        // Back closes the folder before anything else.
        activity.onBackPressed();
        // Runs the work posted by Back before the rows are checked.
        idle();
        assertNull(findText(activity.getWindow().getDecorView(), "clip"));
        assertNotNull(findText(activity.getWindow().getDecorView(), "Movies"));
    }

    @Test
    public void renameChecksTheNameThenRenamesTheFileAndTheRow() throws Exception {
        HomeActivity activity = start();
        View row = openFolder(activity);

        chooseMenu(row, activity.getString(R.string.menu_rename));
        ((EditText) latestDialog().findViewById(R.id.edit)).setText("");
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(activity.getString(R.string.rename_empty_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(clip.exists());

        chooseMenu(row, activity.getString(R.string.menu_rename));
        ((EditText) latestDialog().findViewById(R.id.edit)).setText("renamed");
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(clip.exists());
        assertTrue(new File(folder, "renamed.mp4").exists());
        // The file is renamed at once, but the row's title changes later.
        waitFor(() -> findText(activity.getWindow().getDecorView(), "renamed") != null);
    }

    @Test
    public void secretModeHidesTheFileAndBringsItBack() throws Exception {
        // Three more clips, 1, 2 and 3 minutes older than clip.mp4.
        File two = copy("two.mp4", 1), three = copy("three.mp4", 2), four = copy("four.mp4", 3);
        HomeActivity activity = start();
        View decor = activity.getWindow().getDecorView();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        openFolder(activity);
        // Each row has to disappear before the next menu is opened, so every choice acts on a
        // settled list.
        for (String name : new String[]{"four", "three", "two", "clip"}) {
            chooseMenu(rowOf(findText(decor, name)), activity.getString(R.string.menu_secret_move));
            waitFor(() -> findText(decor, name) == null);
        }
        // A secret file stays in its folder under its old path with ".msplayer" added.
        File secret = new File(clip.getPath() + ".msplayer");
        assertTrue(secret.exists());
        assertFalse(clip.exists());

        // The secret folder lists them and offers the way back.
        activity.onBackPressed();
        // Opens the secret folder list from the options menu.
        chooseOption(activity, activity.getString(R.string.secret));
        assertEquals(activity.getString(R.string.secret), toolbar.getTitle());
        // Movies shows up again inside the secret list, now holding the hidden files.
        openFolder(activity);
        assertEquals("Movies", toolbar.getTitle());
        chooseMenu(rowOf(findText(decor, "four")), activity.getString(R.string.menu_not_secret));
        // "Not secret" takes the ".msplayer" name back off, so four.mp4 exists again and its row
        // leaves the secret list.
        waitFor(() -> four.exists() && findText(decor, "four") == null);

        // Select and Select all act on the folder opened in it, not on the folder list behind it.
        chooseMenu(rowOf(findText(decor, "clip")), activity.getString(R.string.menu_select));
        // With only clip selected, Delete asks first with the file-delete message.
        chooseOption(activity, activity.getString(R.string.menu_delete));
        assertEquals(activity.getString(R.string.del_file_msg), ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> !secret.exists() && findText(decor, "clip") == null);
        // two.mp4 was not selected, so it must still be there, hidden.
        assertTrue(new File(two.getPath() + ".msplayer").exists());
        chooseMenu(rowOf(findText(decor, "two")), activity.getString(R.string.menu_select));
        chooseOption(activity, activity.getString(R.string.menu_select_all));
        // two and three are the rows left, and the title counts selected out of all.
        assertEquals("2/2", toolbar.getTitle());
        chooseOption(activity, activity.getString(R.string.menu_delete));
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> !new File(two.getPath() + ".msplayer").exists() && !new File(three.getPath() + ".msplayer").exists());

        // Back leads out of it.
        activity.onBackPressed();
        // Back from the secret list returns to the Videos title.
        assertEquals(activity.getString(R.string.bottom_nav_video), toolbar.getTitle());
    }

    @Test
    public void selectAllChecksEveryRowAndDeleteRemovesTheCheckedFiles() throws Exception {
        File two = copy("two.mp4", 1), three = copy("three.mp4", 2);
        HomeActivity activity = start();
        View decor = activity.getWindow().getDecorView();
        // openFolder returns the clip's row, whose Select item starts selection mode.
        chooseMenu(openFolder(activity), activity.getString(R.string.menu_select));
        chooseOption(activity, activity.getString(R.string.menu_select_all));
        // A row counts as checked when its check image was made from the select-on drawable.
        Predicate<String> checked = name -> shadowOf(((ImageView) rowOf(findText(decor, name)).findViewById(R.id.iv_check))
                .getDrawable()).getCreatedFromResId() == R.drawable.ic_appbar_select_on;
        waitFor(() -> checked.test("clip") && checked.test("two") && checked.test("three"));

        // A tap clears a row's check; Delete removes the two files still checked.
        rowOf(findText(decor, "three")).performClick();
        chooseOption(activity, activity.getString(R.string.menu_delete));
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> !clip.exists() && !two.exists() && findText(decor, "two") == null);
        // Only the unchecked file remains.
        assertTrue(three.exists());
    }

    @Test
    public void sortByNameOrdersTheOpenFolder() throws Exception {
        // a.mp4 is 2 minutes older and b.mp4 1 minute older than clip.mp4, which gives the order
        // clip, b, a newest first.
        copy("a.mp4", 2);
        copy("b.mp4", 1);
        HomeActivity activity = start();
        // The row's parent is the file list itself.
        RecyclerView list = (RecyclerView) openFolder(activity).getParent();
        assertEquals("[clip, b, a]", titles(list)); // newest first
        chooseOption(activity, activity.getString(R.string.sort_name_asc));
        waitFor(() -> "[a, b, clip]".equals(titles(list)));
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndTheRow() throws Exception {
        HomeActivity activity = start();
        chooseMenu(openFolder(activity), activity.getString(R.string.menu_delete));
        // The file stays until the dialog is confirmed.
        assertTrue(clip.exists());
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> !clip.exists() && findText(activity.getWindow().getDecorView(), "clip") == null);
    }

    @Test
    public void theFileListGivenItsAdapterAgainShowsItsEmptyViewOnceTheLastFileGoes() throws Exception {
        HomeActivity activity = start();
        EmptyRecyclerView list = (EmptyRecyclerView) openFolder(activity).getParent();
        // Sets the same adapter again; the empty view must still follow the list after that.
        list.setAdapter(list.getAdapter());
        waitFor(() -> findText(list, "clip") != null);
        chooseMenu(rowOf(findText(list, "clip")), activity.getString(R.string.menu_delete));
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The empty view is a sibling of the list under the same parent.
        View empty = ((View) list.getParent()).findViewById(R.id.empty_view);
        waitFor(() -> !clip.exists() && empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void showThumbnailsOnTheSettingsTabReachesTheOpenFolder() throws Exception {
        HomeActivity activity = start();
        View decor = activity.getWindow().getDecorView();
        openFolder(activity);
        // True while the clip's thumbnail is the default placeholder drawable rather than a loaded
        // frame.
        BooleanSupplier defaultImage = () -> findText(decor, "clip") != null && shadowOf(((ImageView) rowOf(findText(decor, "clip"))
                .findViewById(R.id.iv_thumb)).getDrawable()).getCreatedFromResId() == R.drawable.ic_default_thumb;
        // Waits for a real thumbnail first, so the later switch is seen as a change.
        waitFor(() -> findText(decor, "clip") != null && !defaultImage.getAsBoolean());
        TabLayout tabs = activity.findViewById(R.id.group_tab);
        // Tab 2 is Settings.
        tabs.getTabAt(2).select();
        waitFor(() -> findText(decor, activity.getString(R.string.setting_group_normal)) != null);
        rowOf(findText(decor, activity.getString(R.string.setting_group_normal))).performClick();
        // "Show thumbnails" off, then on again: the Videos tab's open folder follows each time.
        for (boolean show : new boolean[]{false, true}) {
            waitFor(() -> findText(decor, activity.getString(R.string.setting_show_thumb)) != null);
            rowOf(findText(decor, activity.getString(R.string.setting_show_thumb))).performClick();
            // Tab 0 is the Videos tab, whose open folder must already reflect the setting.
            tabs.getTabAt(0).select();
            waitFor(() -> findText(decor, "clip") != null && defaultImage.getAsBoolean() != show);
            // Back to Settings for the next click; after the last pass this is left unused.
            tabs.getTabAt(2).select();
        }
    }

    @Test
    public void theOutputActionOpensTheOutputsTab() throws Exception {
        // The controller is kept so that the second intent reaches this same activity through
        // newIntent.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        waitFor(() -> findText(activity.getWindow().getDecorView(), "Movies") != null);
        // The path is only handed over; no file is written there.
        String output = new File(Environment.getExternalStorageDirectory(), "FXMedia/audio/a.m4a").getPath();
        controller.newIntent(new Intent(activity, HomeActivity.class)
                .setAction("tv.renlera.fxconverter.show_convert_output").putExtra("filePathDst", output));
        // the Outputs tab is the second one
        waitFor(() -> ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem() == 1);
        // OutputFragment took the path (its audio page) and cleared it.
        assertNull(activity.filePathDst);
    }
}
