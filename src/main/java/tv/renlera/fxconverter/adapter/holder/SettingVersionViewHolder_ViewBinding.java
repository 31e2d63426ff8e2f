/*
 * Looks up the version row's two labels and its update button by id for the holder, and sets them
 * to null on unbind. Each lookup throws with the field's name if the view is missing or of another
 * type.
 */
package tv.renlera.fxconverter.adapter.holder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.renlera.fxconverter.R;

public class SettingVersionViewHolder_ViewBinding implements Unbinder {
  private SettingVersionViewHolder target;

  @UiThread
  public SettingVersionViewHolder_ViewBinding(SettingVersionViewHolder target, View source) {
    // The target is kept so that unbind can reach the same holder later.
    this.target = target;

    target.tvCurrent = Utils.findRequiredViewAsType(source, R.id.tv_current_version, "field 'tvCurrent'", TextView.class);
    target.tvNew = Utils.findRequiredViewAsType(source, R.id.tv_new_version, "field 'tvNew'", TextView.class);
    target.btnUpdate = Utils.findRequiredViewAsType(source, R.id.btn_update, "field 'btnUpdate'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingVersionViewHolder target = this.target;
    // Unbinding twice throws, since the first call cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvCurrent = null;
    target.tvNew = null;
    target.btnUpdate = null;
  }
}
