/*
 * Drives the home screen's Settings tab under Robolectric and checks, through SettingsManager,
 * that each kind of row writes the setting it shows. Every test calls openGroup first. openGroup
 * builds HomeActivity, selects the third group tab, clicks the wanted group in SettingFragment's
 * list, and keeps the opened child fragment's list in `list` and that group's models in `rows`.
 * positionOf and row then turn a setting's string resource into an adapter position and a bound
 * item view. The codec and version tests write their files before opening the group.
 */
package tv.renlera.fxconverter.settings;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import tv.renlera.fxconverter.HomeActivity;
import tv.renlera.fxconverter.MyApplication;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.fragment.SettingFragment;
import tv.renlera.fxconverter.manager.SettingsManager;
import tv.renlera.fxconverter.model.SettingModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.renlera.fxconverter.TestSupport.*;

/**
 * The Settings tab: its rows change the settings that the rest of the app reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    /**
     * Cast to MyApplication so the codec test can call onCreate on it again to replay an app
     * start.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * The same singleton is read by the rows and by the assertions, and some tests write to it
     * directly to set up non-default values.
     */
    private final SettingsManager settings = SettingsManager.getInstance();
    private HomeActivity activity;
    private RecyclerView list;
    private List<SettingModel> rows;

    /** Starts the app, opens the Settings tab and the given group. */
    private void openGroup(int group) {
        grantStorage();
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tab layout is read.
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The Settings tab is at index 2, so the wait is for all three tabs, because getTabAt(2)
        // returns null until they exist.
        waitFor(() -> ((TabLayout) activity.findViewById(R.id.group_tab)).getTabCount() == 3);
        ((TabLayout) activity.findViewById(R.id.group_tab)).getTabAt(2).select();
        // The fragment is added after the tab is selected, and its view exists only once it is
        // created, so both are checked on each poll.
        waitFor(() -> settingFragment() != null && settingFragment().getView() != null);
        RecyclerView groups = settingFragment().getView().findViewById(R.id.rv_list);
        String title = app.getString(group);
        // The group's position is looked up by title in the R.array.setting array, which matches
        // the list only if the list shows the groups in that order. A title that is not in the
        // array gives -1, and the next wait then never succeeds.
        int position = java.util.Arrays.asList(app.getResources().getStringArray(R.array.setting)).indexOf(title);
        waitFor(() -> groups.findViewHolderForAdapterPosition(position) != null);
        groups.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Opening a group adds a child fragment to SettingFragment, and the test expects exactly
        // one before it takes that fragment's list.
        waitFor(() -> settingFragment().getChildFragmentManager().getFragments().size() == 1);
        list = settingFragment().getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.rv_list);
        // positionOf searches this list, so its order is taken to be the adapter's order.
        rows = settings.loadSettings(title);
    }

    /**
     * Returns null until the fragment is added, which is what the waits in openGroup poll for.
     */
    private Fragment settingFragment() {
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SettingFragment).findFirst().orElse(null);
    }

    /**
     * A setting that is not in the group fails the test with its name instead of returning -1.
     */
    private int positionOf(int name) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).name.equals(app.getString(name))) return i;
        }
        throw new AssertionError("no row " + app.getString(name));
    }

    /**
     * Scrolls first, because findViewHolderForAdapterPosition returns null for positions that have
     * not been bound.
     */
    private View row(int name) {
        int position = positionOf(name);
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aCheckRowFlipsItsSettingAndNoOtherOne() throws Exception {
        openGroup(R.string.setting_group_normal);
        String thumbs = app.getString(R.string.setting_show_thumb);
        // Starts true, so one click must leave both the check box and the stored value false.
        assertTrue(settings.getBoolean(thumbs));
        View row = row(R.string.setting_show_thumb);
        row.performClick();
        assertFalse(((CheckBox) row.findViewById(R.id.check)).isChecked());
        assertFalse(settings.getBoolean(thumbs));

        // The same row shown again for another check setting writes nothing into the first one.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row);
        // Rebinding the same holder to the continue row models a recycled view, and the thumb
        // setting must stay false through that bind.
        list.getAdapter().onBindViewHolder(holder, positionOf(R.string.setting_continue));
        assertFalse(settings.getBoolean(thumbs));
    }

    @Test
    public void aSelectRowStoresTheChosenOption() throws Exception {
        openGroup(R.string.setting_group_normal);
        View row = row(R.string.setting_screen_type);
        row.performClick();
        // Item position 3 of the dialog's list is expected to store "CROP" and to show "Crop" as
        // the row's value.
        latestDialog().getListView().performItemClick(null, 3, 3);
        String fit = app.getString(R.string.setting_screen_type);
        assertEquals("CROP", settings.getString(fit));
        // The label is read through row() on each poll, because the row may be rebound into a new
        // holder after the dialog closes.
        waitFor(() -> "Crop".contentEquals(((TextView) row(R.string.setting_screen_type).findViewById(R.id.tv_value)).getText()));
    }

    @Test
    public void resetRestoresTheDefaults() throws Exception {
        openGroup(R.string.setting_group_normal);
        String thumbs = app.getString(R.string.setting_show_thumb), speed = app.getString(R.string.setting_speed);
        // Non-default values (thumbs false, speed 2.0) are written straight through the manager so
        // the reset has something to undo.
        settings.set(thumbs, false);
        settings.set(speed, 2.0f);
        row(R.string.setting_reset_value).performClick();
        // Confirming the dialog performs the reset, which must bring the values back to true and
        // 1.0.
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(settings.getBoolean(thumbs));
        assertEquals(1.0f, settings.getFloat(speed), 0f);
        // latestDialog now returns the notice shown after the reset, not the confirmation dialog.
        assertTrue(latestDialog().isShowing()); // the restart notice
    }

    @Test
    public void aWrongCodecFileIsInstalledThenFallsBackWithTheMessage() throws Exception {
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        // Placed in the public Downloads folder under the name the picker must list. Its bytes are
        // plain text, so loading it as a library fails later.
        try (FileOutputStream out = new FileOutputStream(new File(download, "libffmpeg.64bit.so"))) {
            out.write("not a library".getBytes());
        }
        openGroup(R.string.setting_group_convert);
        String codec = app.getString(R.string.setting_codec_select);
        row(R.string.setting_codec_select).performClick();
        AlertDialog picker = latestDialog();
        // The picker fills its list after it opens, so the test waits for the file name to appear
        // before it clicks that row.
        waitFor(() -> findText(picker.getWindow().getDecorView(), "libffmpeg.64bit.so") != null);
        rowOf(findText(picker.getWindow().getDecorView(), "libffmpeg.64bit.so")).performClick();
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(settings.getBoolean(codec));
        // Confirming turns the setting on and copies the file into the app's files folder under
        // the name checked here.
        assertTrue(new File(app.getFilesDir(), "libffmpeg-armebi-x64.so").exists());

        // The restart loads the installed file, which fails: the bundled library is loaded instead.
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The failed load must show codec_invalid_msg as a toast and turn the setting back off.
        app.onCreate();
        assertEquals(app.getString(R.string.codec_invalid_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.getBoolean(codec));
    }

    /** The remote values, as the database stand-in reads them. */
    private void remoteLatestVersion(String version) throws Exception {
        // Overwrites the JSON of the remote values on each call, shaped as {"version":
        // {"latestVersion": ...}}.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "firebase-database.json"))) {
            out.write(("{\"version\": {\"latestVersion\": \"" + version + "\"}}").getBytes());
        }
    }

    @Test
    public void theVersionRowOffersTheUpdateOnlyForAnOlderVersion() throws Exception {
        // A major version of 99 is taken to be newer than the app's own, so the update button must
        // be visible.
        remoteLatestVersion("99.0.0");
        openGroup(R.string.setting_group_normal);
        assertEquals(View.VISIBLE, row(R.string.setting_version).findViewById(R.id.btn_update).getVisibility());

        remoteLatestVersion(app.getVersionName());
        // openGroup builds a new activity, so the version row reads the file that was just
        // rewritten with the app's own version.
        openGroup(R.string.setting_group_normal);
        assertEquals(View.GONE, row(R.string.setting_version).findViewById(R.id.btn_update).getVisibility());
    }
}
