/*
 * Inflates the video quick-settings layout and passes four of its controls to bindChoice and
 * bindCheck. Each control goes with the setting_* name that SettingsManager registers. The two
 * choice controls also get every constant of their enum, the same arrays SettingsManager keeps as
 * options for those names.
 */
package tv.renlera.fxconverter.fragment.quicksetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.model.SettingConst

/**
 * Video tab of the quick settings: screen fit, seek interval, continue playback, auto-hide controls.
 */
class VideoQuickSettingFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_quick_setting_video, container, false).apply {
            bindChoice(R.id.spinner_screen_type, R.string.setting_screen_type, SettingConst.FitType.values())
            bindChoice(R.id.spinner_seek_interval, R.string.setting_seek_interval, SettingConst.SeekInterval.values())
            bindCheck(R.id.switch_continue, R.string.setting_continue)
            bindCheck(R.id.switch_auto_hide_controller, R.string.setting_auto_hide_controller)
        }
}
