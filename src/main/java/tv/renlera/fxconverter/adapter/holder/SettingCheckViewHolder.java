/*
 * Setting row with a checkbox, where a tap anywhere on the row toggles the box.
 */
package tv.renlera.fxconverter.adapter.holder;

import android.view.View;
import android.widget.CheckBox;

import butterknife.BindView;

import tv.renlera.fxconverter.R;

public class SettingCheckViewHolder extends AbsSettingDetailViewHolder {
    @BindView(R.id.check)
    public CheckBox checkBox;

    public SettingCheckViewHolder(final View itemView) {
        super(itemView);
        // performClick toggles the box and fires its click listener, so a row tap acts like a tap
        // on the box.
        itemView.setOnClickListener(v -> checkBox.performClick());
    }
}
