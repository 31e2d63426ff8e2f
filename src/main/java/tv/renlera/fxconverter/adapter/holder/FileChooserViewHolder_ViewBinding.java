/*
 * Binds a file chooser row holder's icon and title fields to views found by id, and clears both on
 * unbind.
 */
package tv.renlera.fxconverter.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.renlera.fxconverter.R;

public class FileChooserViewHolder_ViewBinding implements Unbinder {
  private FileChooserViewHolder target;

  @UiThread
  public FileChooserViewHolder_ViewBinding(FileChooserViewHolder target, View source) {
    this.target = target;

    // Either lookup throws, naming the field, if the row lacks the id or the view there has
    // another type.
    target.ivIcon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'ivIcon'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FileChooserViewHolder target = this.target;
    // A second unbind is rejected with an exception rather than ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivIcon = null;
    target.tvTitle = null;
  }
}
