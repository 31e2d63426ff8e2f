/*
 * Fills a QuickSettingTabView's title and two divider fields from the view tree and clears them
 * again on unbind; a second unbind throws IllegalStateException.
 */
package tv.renlera.fxconverter.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.renlera.fxconverter.R;

public class QuickSettingTabView_ViewBinding implements Unbinder {
  private QuickSettingTabView target;

  @UiThread
  public QuickSettingTabView_ViewBinding(QuickSettingTabView target) {
    // The tab itself is the root searched for the ids.
    this(target, target);
  }

  @UiThread
  public QuickSettingTabView_ViewBinding(QuickSettingTabView target, View source) {
    this.target = target;

    target.vTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'vTitle'", TextView.class);
    // The dividers are stored as plain View, so no type check is made for them.
    target.vSelectDivider = Utils.findRequiredView(source, R.id.select_divider, "field 'vSelectDivider'");
    target.vSelectDivider2 = Utils.findRequiredView(source, R.id.select_divider2, "field 'vSelectDivider2'");
  }

  @Override
  @CallSuper
  public void unbind() {
    QuickSettingTabView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vTitle = null;
    target.vSelectDivider = null;
    target.vSelectDivider2 = null;
  }
}
