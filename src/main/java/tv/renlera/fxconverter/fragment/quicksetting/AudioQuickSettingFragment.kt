package tv.renlera.fxconverter.fragment.quicksetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.manager.SettingsManager

/**
 * Audio tab of the quick settings: the playback speed, one of the entries of its spinner ("1.25x").
 */
class AudioQuickSettingFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_quick_setting_audio, container, false).apply {
            val name = getString(R.string.setting_speed)
            val speeds = resources.getStringArray(R.array.quick_setting_speed).map { it.removeSuffix("x").toFloat() }
            bindSpinner(R.id.spinner_speed, speeds.indexOf(SettingsManager.getInstance().getFloat(name))) {
                SettingsManager.getInstance().set(name, speeds[it])
            }
        }
}
