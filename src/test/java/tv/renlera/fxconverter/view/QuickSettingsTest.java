package tv.renlera.fxconverter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.activity.ConverterActivity;
import tv.renlera.fxconverter.fragment.quicksetting.AudioQuickSettingFragment;
import tv.renlera.fxconverter.fragment.quicksetting.SubtitleQuickSettingFragment;
import tv.renlera.fxconverter.fragment.quicksetting.VideoQuickSettingFragment;
import tv.renlera.fxconverter.manager.SettingsManager;

/** The quick settings panel: its three tabs, each showing and changing the settings of its kind. */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {
    @Test
    public void thePanelOpensOnItsThreeTabsAndTheirSettings() {
        ConverterActivity activity = Robolectric.buildActivity(ConverterActivity.class).setup().get();
        QuickSettingView panel = new QuickSettingView(activity);
        activity.setContentView(panel);
        SettingsManager settings = SettingsManager.getInstance();

        assertTrue(shown(activity) instanceof VideoQuickSettingFragment);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.tab_video).findViewById(R.id.select_divider).getVisibility());
        Spinner fit = panel.findViewById(R.id.spinner_screen_type);
        assertEquals("Frame", fit.getSelectedItem());
        fit.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CROP", settings.getString(activity.getString(R.string.setting_screen_type)));

        panel.findViewById(R.id.tab_audio).performClick();
        assertTrue(shown(activity) instanceof AudioQuickSettingFragment);
        assertEquals(View.INVISIBLE, panel.findViewById(R.id.tab_video).findViewById(R.id.select_divider).getVisibility());
        Spinner speed = panel.findViewById(R.id.spinner_speed);
        assertEquals("1.0x", speed.getSelectedItem());
        speed.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.5f, settings.getFloat(activity.getString(R.string.setting_speed)), 0f);

        panel.findViewById(R.id.tab_substitle).performClick();
        assertTrue(shown(activity) instanceof SubtitleQuickSettingFragment);
        CompoundButton show = panel.findViewById(R.id.switch_show_subtitle);
        assertTrue(show.isChecked());
        show.performClick();
        assertFalse(settings.getBoolean(activity.getString(R.string.setting_show_subtitle)));
    }

    private static Fragment shown(ConverterActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }
}
