/*
 * Holder for the version row in settings, with the current and new version labels and the update
 * button, bound by id when constructed.
 */
package tv.renlera.fxconverter.adapter.holder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import tv.renlera.fxconverter.R;

public class SettingVersionViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.tv_current_version)
    public TextView tvCurrent;
    @BindView(R.id.tv_new_version)
    public TextView tvNew;
    @BindView(R.id.btn_update)
    public Button btnUpdate;

    public SettingVersionViewHolder(View onView) {
        super(onView);
        // Binding in the constructor makes the fields usable as soon as the holder exists.
        ButterKnife.bind(this, onView);
    }
}
