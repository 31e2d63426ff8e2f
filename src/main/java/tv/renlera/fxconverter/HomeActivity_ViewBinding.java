/*
 * Looks up eleven views of HomeActivity by resource id under a root view and assigns them to the
 * activity's fields, and unbind sets those fields and its own activity reference back to null. The
 * one-argument constructor uses the window's decor view as the root, so the activity's content
 * must already be set when it runs. Binding and unbinding form a pair: unbind may run once, and a
 * second call throws because the stored activity is already null.
 */
package tv.renlera.fxconverter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import tv.renlera.fxconverter.view.CustomViewPager;
import tv.renlera.fxconverter.view.PlayerLayout;
import tv.renlera.fxconverter.view.PlayerLayoutMonitor;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity activity;

  @UiThread
  public HomeActivity_ViewBinding(HomeActivity activity) {
    this(activity, activity.getWindow().getDecorView());
  }

  @UiThread
  public HomeActivity_ViewBinding(HomeActivity activity, View source) {
    this.activity = activity;

    // Each lookup requires the view. If the id is absent under the root, or the view is not of the
    // given class, ButterKnife throws, and the quoted field name appears in that error message.
    activity.groupSplash = Utils.findRequiredViewAsType(source, R.id.group_splash, "field 'groupSplash'", RelativeLayout.class);
    activity.viewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'viewPager'", CustomViewPager.class);
    activity.groupTab = Utils.findRequiredViewAsType(source, R.id.group_tab, "field 'groupTab'", TabLayout.class);
    activity.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    activity.ivLogo = Utils.findRequiredViewAsType(source, R.id.iv_logo, "field 'ivLogo'", ImageView.class);
    activity.pbLoading = Utils.findRequiredViewAsType(source, R.id.pb_loading, "field 'pbLoading'", ProgressBar.class);
    activity.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    activity.groupPermission = Utils.findRequiredViewAsType(source, R.id.group_permission, "field 'groupPermission'", ViewGroup.class);
    activity.tvReqPermission = Utils.findRequiredViewAsType(source, R.id.tv_req_permission, "field 'tvReqPermission'", TextView.class);
    activity.playerLayout = Utils.findRequiredViewAsType(source, R.id.playerLayout, "field 'playerLayout'", PlayerLayout.class);
    activity.playerLayoutMonitor = Utils.findRequiredViewAsType(source, R.id.playerLayoutMonitor, "field 'playerLayoutMonitor'", PlayerLayoutMonitor.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The reference is copied to a local before the null check, so the activity's fields can still
    // be cleared after the member reference is dropped.
    HomeActivity activity = this.activity;
    if (activity == null) throw new IllegalStateException("Bindings already cleared.");

    this.activity = null;
    activity.groupSplash = null;
    activity.viewPager = null;
    activity.groupTab = null;
    activity.toolbar = null;
    activity.ivLogo = null;
    activity.pbLoading = null;
    activity.swipeRefreshLayout = null;
    activity.groupPermission = null;
    activity.tvReqPermission = null;
    activity.playerLayout = null;
    activity.playerLayoutMonitor = null;
  }
}
