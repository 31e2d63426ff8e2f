/*
 * Wires the icon, title and subtitle views of a setting row into its view holder, then releases
 * them on unbind. The constructor fills the holder's fields from the row view, and unbind nulls
 * them along with the stored holder.
 */
package tv.renlera.fxconverter.adapter.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.renlera.fxconverter.R;

public class SettingAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SettingAdapter.ViewHolder target;

  @UiThread
  public SettingAdapter$ViewHolder_ViewBinding(SettingAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type.
    target.ivIcon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'ivIcon'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_subtitle, "field 'tvSubtitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the stored holder first makes a second unbind call throw at the check above.
    this.target = null;

    target.ivIcon = null;
    target.tvTitle = null;
    target.tvSubtitle = null;
  }
}
