/*
 * Static helpers for Robolectric UI tests. They grant storage permissions, run the main looper
 * once or in a polling loop while other threads work, run external commands, search the shown view
 * tree for a text or a view type, and drive context and toolbar menus. chooseInMovies chains
 * several of them: it copies files into external storage, starts HomeActivity and walks to a
 * file's row through waitFor, findText, rowOf and chooseMenu. stored saves a clip's metadata
 * through the app's Realm store and returns a copy that stays usable after the realm closes.
 */
package tv.renlera.fxconverter;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import tv.renlera.fxconverter.database.VideoMetadataStore;
import tv.renlera.fxconverter.model.VideoMetadata;
import tv.renlera.fxconverter.util.FileHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers that several tests share. */
public class TestSupport {
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Runs only the main looper's tasks that are already due, without moving its clock; waitFor
     * also advances the clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, while the other threads work, until done. */
    public static void waitFor(BooleanSupplier done) {
        waitFor(500, 10, done);
    }

    /**
     * Each try checks done, then advances the main looper clock by 20 ms and sleeps sleepMs of
     * real time so other threads can progress. With the defaults that is up to 500 tries and about
     * 5 s of sleeping. The final assert checks done once more, so the test fails only if done is
     * still false after the last try.
     */
    public static void waitFor(int tries, long sleepMs, BooleanSupplier done) {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the command (ffmpeg, ffprobe), checks that it succeeded and returns its output. */
    public static String run(String... command) throws Exception {
        // Stderr goes straight to the test's stderr, and stdout is read to its end before waitFor,
        // so the process cannot stall on a full output pipe.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(process.getInputStream().readAllBytes());
        // A nonzero exit code fails the test.
        assertEquals(0, process.waitFor());
        return out;
    }

    /** The shown text view with this text, or null. */
    public static TextView findText(View view, String text) {
        // A hidden view prunes its whole subtree, so text inside a hidden container is never
        // found. contentEquals compares the text's characters whatever CharSequence type the view
        // holds.
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of the type under the view, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Unlike findText, this ignores visibility, and the start view itself can be the match.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row that holds the view. */
    public static View rowOf(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        // The climb stops at the direct child of a RecyclerView, so the view must lie inside one;
        // otherwise the climb runs past the top view and throws.
        return view;
    }

    /** Opens the row's context menu and picks the item with this title. */
    public static void chooseMenu(View row, String title) {
        assertTrue(row.showContextMenu());
        // The menu is read back as the latest dialog, so no other dialog may open between showing
        // the menu and reading it.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.contentEquals(((MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                // Position and id are both i, and the looper is idled so the item's handler has
                // run before returning.
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when no entry's title matches.
        throw new AssertionError(title + " not in the menu");
    }

    /** Picks the shown toolbar menu item with this title, at the top or in a sub-menu. */
    public static void chooseOption(Activity activity, String title) {
        assertTrue(title + " not in the toolbar menu", chooseOption(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu(), title));
        idle();
    }

    private static boolean chooseOption(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only visible items count. The first visible item with the title is run through
            // MenuBuilder with no flags; otherwise the sub-menu of a visible item is searched
            // depth first.
            if (item.isVisible() && title.contentEquals(item.getTitle())) return ((MenuBuilder) menu).performItemAction(item, 0);
            if (item.isVisible() && item.hasSubMenu() && chooseOption(item.getSubMenu(), title)) return true;
        }
        return false;
    }

    /**
     * Puts the files into storage's Movies, starts the app, opens Movies on the Videos tab and picks
     * the menu item in the first file's row.
     */
    public static ActivityController<HomeActivity> chooseInMovies(int menuItem, File... files) throws Exception {
        grantStorage();
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        // mkdirs returns false when Movies already exists, so storage must start without it;
        // Files.copy also fails on an existing target.
        assertTrue(movies.mkdirs());
        for (File file : files) Files.copy(file.toPath(), new File(movies, file.getName()).toPath());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        View decor = controller.get().getWindow().getDecorView();
        // The row shows the name without its last extension: clip.mp4 becomes clip and a.b.mkv
        // becomes a.b. files must not be empty.
        String title = files[0].getName().replaceFirst("\\.[^.]*$", "");
        // The folder list and then the folder's file list appear only after the looper and other
        // threads run, hence a wait before each lookup.
        waitFor(() -> findText(decor, "Movies") != null);
        rowOf(findText(decor, "Movies")).performClick();
        waitFor(() -> findText(decor, title) != null);
        chooseMenu(rowOf(findText(decor, title)), controller.get().getString(menuItem));
        return controller;
    }

    /** A dialog button runs its listener through the main looper. */
    public static void click(View button) {
        button.performClick();
        idle();
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The clip's metadata as the app stores it. */
    public static VideoMetadata stored(File clip) {
        ArrayList<VideoMetadata> list = new ArrayList<>();
        // Builds the metadata from the file, saves it through the store, then reads it back by
        // path.
        list.add(FileHelper.getVideoMetadata(clip.getPath(), 0));
        VideoMetadataStore.cleanAndSave(list);
        Realm realm = VideoMetadataStore.getRealm();
        // copyFromRealm gives an unmanaged copy, which stays readable after the realm is closed on
        // the next line.
        VideoMetadata metadata = realm.copyFromRealm(VideoMetadataStore.findByPath(realm, clip.getPath()));
        realm.close();
        return metadata;
    }
}
