/*
 * Connects a setting row holder's three text fields to views found by id in the row, and clears
 * them again on unbind. Subclass bindings extend it and bind their own fields after this
 * constructor runs.
 */
package tv.renlera.fxconverter.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.renlera.fxconverter.R;

public class AbsSettingDetailViewHolder_ViewBinding implements Unbinder {
  private AbsSettingDetailViewHolder target;

  @UiThread
  public AbsSettingDetailViewHolder_ViewBinding(AbsSettingDetailViewHolder target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, when the id is missing or the view has another type.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvSub = Utils.findRequiredViewAsType(source, R.id.tv_sub, "field 'tvSub'", TextView.class);
    target.tvValue = Utils.findRequiredViewAsType(source, R.id.tv_value, "field 'tvValue'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AbsSettingDetailViewHolder target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the target first makes any later unbind hit the check above.
    this.target = null;

    target.tvTitle = null;
    target.tvSub = null;
    target.tvValue = null;
  }
}
