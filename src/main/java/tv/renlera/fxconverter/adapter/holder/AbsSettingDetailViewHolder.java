/*
 * Base holder for setting rows: binds the title, subtitle and value text views that every setting
 * row layout must contain.
 */
package tv.renlera.fxconverter.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import tv.renlera.fxconverter.R;

public abstract class AbsSettingDetailViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.tv_title)
    public TextView tvTitle;
    @BindView(R.id.tv_sub)
    public TextView tvSub;
    @BindView(R.id.tv_value)
    public TextView tvValue;

    /**
     * Binding here also binds a subclass's own annotated fields in the same call.
     */
    AbsSettingDetailViewHolder(View onView) {
        super(onView);
        ButterKnife.bind(this, onView);
    }
}
