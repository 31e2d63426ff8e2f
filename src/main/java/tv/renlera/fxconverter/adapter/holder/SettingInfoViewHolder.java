/*
 * Informational setting row that uses only the base holder's title, subtitle and value views.
 */
package tv.renlera.fxconverter.adapter.holder;

import android.view.View;

public class SettingInfoViewHolder extends AbsSettingDetailViewHolder {

    public SettingInfoViewHolder(View meView) {
        super(meView);
    }

}
