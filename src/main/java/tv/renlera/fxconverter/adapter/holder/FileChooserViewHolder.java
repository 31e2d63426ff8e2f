package tv.renlera.fxconverter.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import tv.renlera.fxconverter.R;

/**
 * Holder for one file chooser row: the entry's icon and its name.
 */
public class FileChooserViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.iv_icon)
    public ImageView ivIcon;
    @BindView(R.id.tv_title)
    public TextView tvTitle;

    public FileChooserViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
