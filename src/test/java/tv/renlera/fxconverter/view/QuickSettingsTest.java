/*
 * Plays a generated clip with an SRT file beside it, opens the quick-settings panel from the
 * subtitle chooser's link, and walks its video, audio and subtitle tabs in order. Each tab shows
 * its fragment in R.id.fragment. Changing a control there must write to SettingsManager, which is
 * read after the main looper is idled. A tap near the left edge must then hide the panel.
 */
package tv.renlera.fxconverter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renlera.fxconverter.TestSupport.latestDialog;
import static tv.renlera.fxconverter.TestSupport.stored;

import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.renlera.fxconverter.PacedAudioTrack;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.fragment.quicksetting.AudioQuickSettingFragment;
import tv.renlera.fxconverter.fragment.quicksetting.SubtitleQuickSettingFragment;
import tv.renlera.fxconverter.fragment.quicksetting.VideoQuickSettingFragment;
import tv.renlera.fxconverter.manager.SettingsManager;
import tv.renlera.fxconverter.view.component.SubtitleButton;

/** The quick settings panel from the subtitle chooser's link: its three tabs, each showing and changing the settings of its kind. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class QuickSettingsTest {
    @ClassRule public static TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void theSubtitleChoosersLinkOpensThePanelOnItsThreeTabsAndTheirSettings() throws Exception {
        File clip = PlayerScreen.clip(dir.getRoot(), "clip.mp4");
        // A single cue from 1 s to 2 s, named like the clip so the player finds it beside the
        // clip.
        Files.write(new File(dir.getRoot(), "clip.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\ncue\n".getBytes());
        PlayerScreen screen = new PlayerScreen();
        AppCompatActivity activity = screen.activity;
        screen.play(stored(clip), 300_000);
        // Waits until the player has loaded a subtitle before the chooser is opened.
        assertTrue(screen.runUntil(3000, () -> !screen.player.getSubtitleList().isEmpty()));
        screen.find(SubtitleButton.class).performClick();
        latestDialog().findViewById(R.id.tv_subtitle_quick_setting).performClick();
        QuickSettingView panel = screen.layout.findViewById(R.id.quickSettingView);
        assertEquals(View.VISIBLE, panel.getVisibility());
        SettingsManager settings = SettingsManager.getInstance();

        assertTrue(shown(activity) instanceof VideoQuickSettingFragment);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.tab_video).findViewById(R.id.select_divider).getVisibility());
        Spinner fit = panel.findViewById(R.id.spinner_screen_type);
        // The spinner starts on "Frame", and position 3 must store "CROP".
        assertEquals("Frame", fit.getSelectedItem());
        fit.setSelection(3);
        // Spinner selections reach their listener through the main looper, so it is idled before
        // the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CROP", settings.getString(activity.getString(R.string.setting_screen_type)));

        panel.findViewById(R.id.tab_audio).performClick();
        assertTrue(shown(activity) instanceof AudioQuickSettingFragment);
        // The video tab's divider becomes INVISIBLE, not GONE, once another tab is selected.
        assertEquals(View.INVISIBLE, panel.findViewById(R.id.tab_video).findViewById(R.id.select_divider).getVisibility());
        Spinner speed = panel.findViewById(R.id.spinner_speed);
        assertEquals("1.0x", speed.getSelectedItem());
        // From "1.0x", position 4 must store 1.5.
        speed.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.5f, settings.getFloat(activity.getString(R.string.setting_speed)), 0f);

        panel.findViewById(R.id.tab_substitle).performClick();
        assertTrue(shown(activity) instanceof SubtitleQuickSettingFragment);
        CompoundButton show = panel.findViewById(R.id.switch_show_subtitle);
        assertTrue(show.isChecked());
        show.performClick();
        assertFalse(settings.getBoolean(activity.getString(R.string.setting_show_subtitle)));

        // a tap on the picture beside the panel hides it
        screen.tap(0.02f, 0.5f);
        assertEquals(View.GONE, panel.getVisibility());
        screen.layout.destroy();
    }

    /**
     * Idles first so pending fragment transactions are committed before the container is read.
     */
    private static Fragment shown(AppCompatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }
}
