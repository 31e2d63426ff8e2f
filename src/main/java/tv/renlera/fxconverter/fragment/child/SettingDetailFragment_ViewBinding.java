/*
 * Connects SettingDetailFragment to its layout: the constructor finds the required rv_list
 * RecyclerView in the source view and stores it in the fragment, and unbind sets that field back
 * to null.
 */
package tv.renlera.fxconverter.fragment.child;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.renlera.fxconverter.R;

public class SettingDetailFragment_ViewBinding implements Unbinder {
  private SettingDetailFragment target;

  @UiThread
  public SettingDetailFragment_ViewBinding(SettingDetailFragment target, View source) {
    this.target = target;

    target.rvList = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'rvList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingDetailFragment target = this.target;
    // A second unbind throws because target was cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvList = null;
  }
}
