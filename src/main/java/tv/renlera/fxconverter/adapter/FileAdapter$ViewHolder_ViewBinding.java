/*
 * Fills a FileAdapter.ViewHolder's view fields from a row layout, and clears them again later. The
 * constructor looks up each id in the given source view and stores the result on the holder.
 * unbind sets every field to null, so the holder no longer keeps the views.
 */
package tv.renlera.fxconverter.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.renlera.fxconverter.R;

public class FileAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FileAdapter.ViewHolder target;

  @UiThread
  public FileAdapter$ViewHolder_ViewBinding(FileAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup fails with an error that quotes the field name when the id is missing, and the
    // typed lookups also fail when the view has another type. groupChecked is fetched as a plain
    // View.
    target.ivThumb = Utils.findRequiredViewAsType(source, R.id.iv_thumb, "field 'ivThumb'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvFormat = Utils.findRequiredViewAsType(source, R.id.tv_format, "field 'tvFormat'", TextView.class);
    target.tvDuration = Utils.findRequiredViewAsType(source, R.id.tv_duration, "field 'tvDuration'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tv_size, "field 'tvSize'", TextView.class);
    target.tvSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_subtitle, "field 'tvSubtitle'", TextView.class);
    target.ivCheck = Utils.findRequiredViewAsType(source, R.id.iv_check, "field 'ivCheck'", ImageView.class);
    target.groupChecked = Utils.findRequiredView(source, R.id.group_checked, "field 'groupChecked'");
    target.pbPlayed = Utils.findRequiredViewAsType(source, R.id.pb_played, "field 'pbPlayed'", ProgressBar.class);
    target.ivFileRowMore = Utils.findRequiredViewAsType(source, R.id.iv_file_row_more, "field 'ivFileRowMore'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FileAdapter.ViewHolder target = this.target;
    // Clearing target first makes a second unbind throw instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivThumb = null;
    target.tvTitle = null;
    target.tvFormat = null;
    target.tvDuration = null;
    target.tvSize = null;
    target.tvSubtitle = null;
    target.ivCheck = null;
    target.groupChecked = null;
    target.pbPlayed = null;
    target.ivFileRowMore = null;
  }
}
