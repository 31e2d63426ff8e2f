/*
 * Text setting row with no views beyond the base holder's title, subtitle and value.
 */
package tv.renlera.fxconverter.adapter.holder;

import android.view.View;

public class SettingTextViewHolder extends AbsSettingDetailViewHolder {

    public SettingTextViewHolder(View meView) {
        super(meView);
    }

}
