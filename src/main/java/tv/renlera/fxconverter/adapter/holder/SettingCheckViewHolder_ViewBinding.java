/*
 * Binds a checkable setting row's checkbox on top of the base binding's three text fields, and
 * clears them in reverse order.
 */
package tv.renlera.fxconverter.adapter.holder;

import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import tv.renlera.fxconverter.R;

public class SettingCheckViewHolder_ViewBinding extends AbsSettingDetailViewHolder_ViewBinding {
  private SettingCheckViewHolder target;

  @UiThread
  public SettingCheckViewHolder_ViewBinding(SettingCheckViewHolder target, View source) {
    // The base fields are bound first, so a missing text view fails before the checkbox is looked
    // up.
    super(target, source);

    this.target = target;

    target.checkBox = Utils.findRequiredViewAsType(source, R.id.check, "field 'checkBox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    SettingCheckViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.checkBox = null;

    // The subclass field is cleared before the base unbind clears the shared ones.
    super.unbind();
  }
}
