/*
 * Connects a QuickSettingView to its three tab views. Each id is looked up, cast to
 * QuickSettingTabView and stored in the matching field. A click on any tab calls onTabClick with
 * that view. unbind clears the fields, removes the click listeners and drops the held views, and
 * it may run only once.
 */
package tv.renlera.fxconverter.view;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.renlera.fxconverter.R;

public class QuickSettingView_ViewBinding implements Unbinder {
  private QuickSettingView target;

  /**
   * These three fields keep the tabs here so unbind can remove the listeners after the target's
   * fields are cleared.
   */
  private View tabVideoView;

  private View tabAudioView;

  private View tabSubtitleView;

  @UiThread
  public QuickSettingView_ViewBinding(QuickSettingView target) {
    this(target, target);
  }

  @UiThread
  public QuickSettingView_ViewBinding(final QuickSettingView target, View source) {
    this.target = target;

    View view;
    // The lookup throws if the id is missing, and the cast throws if the view is not a
    // QuickSettingTabView; both name the field in the message.
    view = Utils.findRequiredView(source, R.id.tab_video, "field 'vTabVideo' and method 'onTabClick'");
    target.vTabVideo = Utils.castView(view, R.id.tab_video, "field 'vTabVideo'", QuickSettingTabView.class);
    tabVideoView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a fast double tap
    // does not replace the fragment twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The clicked view is passed so onTabClick can tell the tabs apart by id.
        target.onTabClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tab_audio, "field 'vTabAudio' and method 'onTabClick'");
    target.vTabAudio = Utils.castView(view, R.id.tab_audio, "field 'vTabAudio'", QuickSettingTabView.class);
    tabAudioView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTabClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tab_substitle, "field 'vTabSubstitle' and method 'onTabClick'");
    target.vTabSubstitle = Utils.castView(view, R.id.tab_substitle, "field 'vTabSubstitle'", QuickSettingTabView.class);
    tabSubtitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTabClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    QuickSettingView target = this.target;
    // Checked first, so a repeated call fails without touching any field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vTabVideo = null;
    target.vTabAudio = null;
    target.vTabSubstitle = null;

    tabVideoView.setOnClickListener(null);
    tabVideoView = null;
    tabAudioView.setOnClickListener(null);
    tabAudioView = null;
    tabSubtitleView.setOnClickListener(null);
    tabSubtitleView = null;
  }
}
