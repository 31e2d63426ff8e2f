/*
 * Wires an EditableSubtitleView to the views of its layout. The constructor looks up each id in
 * the source view and stores eight of the views in the target's fields. It also attaches
 * listeners: a long press on the subtitle group goes to target.onLongClick, and touches on four
 * arrow views go to target.onArrowTouch. unbind reverses this by nulling the fields and removing
 * the listeners, and it may run only once per instance.
 */
package tv.renlera.fxconverter.view;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.renlera.fxconverter.R;

public class EditableSubtitleView_ViewBinding implements Unbinder {
  private EditableSubtitleView target;

  /**
   * Kept here, not on the target, so unbind can still remove the listener it attached.
   */
  private View groupSubtitleView;

  /**
   * The four arrow views are held only by this object, for the same reason: unbind needs them to
   * detach the touch listeners.
   */
  private View arrow1View;

  private View arrow2View;

  private View arrow3View;

  private View arrow4View;

  @UiThread
  public EditableSubtitleView_ViewBinding(EditableSubtitleView target) {
    // The target itself is the root in which every id is looked up.
    this(target, target);
  }

  /**
   * The touch listeners hand back the target's result without calling performClick, which is why
   * the accessibility lint check is silenced.
   */
  @SuppressLint("ClickableViewAccessibility")
  @UiThread
  public EditableSubtitleView_ViewBinding(final EditableSubtitleView target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is absent or the view has another type, with the
    // quoted field name in the message, so a layout mismatch shows at bind time rather than as a
    // later null.
    target.tvSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_subtitle, "field 'tvSubtitle'", OutlineTextView.class);
    target.groupController = Utils.findRequiredViewAsType(source, R.id.group_controller, "field 'groupController'", ViewGroup.class);
    // The subtitle group is both a field and a long-press source, so it is found once and then
    // cast, and that same view object gets the listener.
    view = Utils.findRequiredView(source, R.id.group_subtitle, "field 'groupSubtitle' and method 'onLongClick'");
    target.groupSubtitle = Utils.castView(view, R.id.group_subtitle, "field 'groupSubtitle'", ViewGroup.class);
    groupSubtitleView = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // The target's boolean decides whether the long press counts as consumed.
        return target.onLongClick(v);
      }
    });
    target.groupArrowTop = Utils.findRequiredViewAsType(source, R.id.group_arrow_top, "field 'groupArrowTop'", ViewGroup.class);
    target.groupArrowBottom = Utils.findRequiredViewAsType(source, R.id.group_arrow_bottom, "field 'groupArrowBottom'", ViewGroup.class);
    target.groupColor = Utils.findRequiredViewAsType(source, R.id.group_color, "field 'groupColor'", ViewGroup.class);
    target.swVisible = Utils.findRequiredViewAsType(source, R.id.sw_visible, "field 'swVisible'", SwitchCompat.class);
    target.ivSelected = Utils.findRequiredViewAsType(source, R.id.iv_selected, "field 'ivSelected'", CircleImageView.class);
    // All four arrows share one handler; onArrowTouch receives the touched view so it can tell
    // them apart, and its return value marks the event as consumed or passes it on to the view's
    // own handling.
    view = Utils.findRequiredView(source, R.id.arrow1, "method 'onArrowTouch'");
    arrow1View = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onArrowTouch(v, event);
      }
    });
    view = Utils.findRequiredView(source, R.id.arrow2, "method 'onArrowTouch'");
    arrow2View = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onArrowTouch(v, event);
      }
    });
    view = Utils.findRequiredView(source, R.id.arrow3, "method 'onArrowTouch'");
    arrow3View = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onArrowTouch(v, event);
      }
    });
    view = Utils.findRequiredView(source, R.id.arrow4, "method 'onArrowTouch'");
    arrow4View = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onArrowTouch(v, event);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EditableSubtitleView target = this.target;
    // A second unbind fails here, before any field or listener is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvSubtitle = null;
    target.groupController = null;
    target.groupSubtitle = null;
    target.groupArrowTop = null;
    target.groupArrowBottom = null;
    target.groupColor = null;
    target.swVisible = null;
    target.ivSelected = null;

    // Listeners are removed before the references are dropped, so these views stop calling into
    // the released target.
    groupSubtitleView.setOnLongClickListener(null);
    groupSubtitleView = null;
    arrow1View.setOnTouchListener(null);
    arrow1View = null;
    arrow2View.setOnTouchListener(null);
    arrow2View = null;
    arrow3View.setOnTouchListener(null);
    arrow3View = null;
    arrow4View.setOnTouchListener(null);
    arrow4View = null;
  }
}
