/*
 * ButterKnife binding for DoubleTapSeekView. The constructor looks up the three icon views and the
 * text view by id under the source view and assigns them to the target's fields, and unbind clears
 * those fields again. ButterKnife.bind(target, source) finds this class by its name and calls the
 * two-argument constructor.
 */
package tv.renlera.fxconverter.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.renlera.fxconverter.R;

public class DoubleTapSeekView_ViewBinding implements Unbinder {
  private DoubleTapSeekView target;

  @UiThread
  public DoubleTapSeekView_ViewBinding(DoubleTapSeekView target) {
    this(target, target);
  }

  @UiThread
  public DoubleTapSeekView_ViewBinding(DoubleTapSeekView target, View source) {
    this.target = target;

    target.ivIcon1 = Utils.findRequiredViewAsType(source, R.id.iv_icon1, "field 'ivIcon1'", ImageView.class);
    target.ivIcon2 = Utils.findRequiredViewAsType(source, R.id.iv_icon2, "field 'ivIcon2'", ImageView.class);
    target.ivIcon3 = Utils.findRequiredViewAsType(source, R.id.iv_icon3, "field 'ivIcon3'", ImageView.class);
    target.tvText = Utils.findRequiredViewAsType(source, R.id.tv_text, "field 'tvText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DoubleTapSeekView target = this.target;
    // A second unbind call throws, since target is cleared after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivIcon1 = null;
    target.ivIcon2 = null;
    target.ivIcon3 = null;
    target.tvText = null;
  }
}
