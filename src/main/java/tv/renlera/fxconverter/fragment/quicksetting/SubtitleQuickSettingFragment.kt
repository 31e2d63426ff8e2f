package tv.renlera.fxconverter.fragment.quicksetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.manager.SettingsManager
import tv.renlera.fxconverter.model.SettingConst

/**
 * Subtitle tab of the quick settings: show, style, outline and alignment (0 left, 1 centre, 2 right).
 */
class SubtitleQuickSettingFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_quick_setting_subtitle, container, false).apply {
            bindCheck(R.id.switch_show_subtitle, R.string.setting_show_subtitle)
            bindChoice(R.id.spinner_subtitle_style, R.string.setting_subtitle_style, SettingConst.SubStyle.values())
            bindCheck(R.id.switch_subtitle_outline, R.string.setting_subtitle_outline)
            val align = getString(R.string.setting_subtitle_align)
            bindSpinner(R.id.spinner_subtitle_align, SettingsManager.getInstance().getInt(align)) {
                SettingsManager.getInstance().set(align, it)
            }
        }
}
