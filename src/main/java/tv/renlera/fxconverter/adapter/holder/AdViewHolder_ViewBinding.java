/*
 * Wires each of the ad row holder's fourteen view fields to its view in the row by id, covering
 * both the Facebook and the AdMob groups, and sets them all to null on unbind. A missing id or a
 * wrong view type makes the constructor throw with the field's name. The row layout therefore has
 * to contain every view for both networks, even though only one group is shown at a time.
 */
package tv.renlera.fxconverter.adapter.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import tv.renlera.fxconverter.R;

public class AdViewHolder_ViewBinding implements Unbinder {
  private AdViewHolder target;

  @UiThread
  public AdViewHolder_ViewBinding(AdViewHolder target, View source) {
    this.target = target;

    // Lookups run in field order; the first one that fails stops the constructor and leaves the
    // later fields unset.
    target.fbNativeAdLayout = Utils.findRequiredViewAsType(source, R.id.fbNativeAdLayout, "field 'fbNativeAdLayout'", NativeAdLayout.class);
    target.groupChoices = Utils.findRequiredViewAsType(source, R.id.fbChoicesLayout, "field 'groupChoices'", LinearLayout.class);
    target.mediaView = Utils.findRequiredViewAsType(source, R.id.fbMediaView, "field 'mediaView'", MediaView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.fbTitleTextView, "field 'tvTitle'", TextView.class);
    target.tvFbSubtitle = Utils.findRequiredViewAsType(source, R.id.fbSubtitleTextView, "field 'tvFbSubtitle'", TextView.class);
    target.btnCallAction = Utils.findRequiredViewAsType(source, R.id.fbActionButton, "field 'btnCallAction'", Button.class);
    target.groupFb = Utils.findRequiredViewAsType(source, R.id.fbGroupLayout, "field 'groupFb'", RelativeLayout.class);
    target.moreActionFb = Utils.findRequiredViewAsType(source, R.id.iv_fb_row_more, "field 'moreActionFb'", ImageView.class);
    target.groupAdmob = Utils.findRequiredViewAsType(source, R.id.admobNativeAdLayout, "field 'groupAdmob'", UnifiedNativeAdView.class);
    target.mediaAdmob = Utils.findRequiredViewAsType(source, R.id.admobMediaImageView, "field 'mediaAdmob'", ImageView.class);
    target.btnAdmobCallAction = Utils.findRequiredViewAsType(source, R.id.admobActionButton, "field 'btnAdmobCallAction'", Button.class);
    target.tvAdmobTitle = Utils.findRequiredViewAsType(source, R.id.admobTitleTextView, "field 'tvAdmobTitle'", TextView.class);
    target.tvAdmobSubtitle = Utils.findRequiredViewAsType(source, R.id.admobSubtitleTextView, "field 'tvAdmobSubtitle'", TextView.class);
    target.moreActionAdmob = Utils.findRequiredViewAsType(source, R.id.iv_admob_row_more, "field 'moreActionAdmob'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AdViewHolder target = this.target;
    // Unbind may run only once; a repeat throws, because the first call set the target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every view reference is nulled, so the holder no longer points at the row's views after
    // unbind.
    target.fbNativeAdLayout = null;
    target.groupChoices = null;
    target.mediaView = null;
    target.tvTitle = null;
    target.tvFbSubtitle = null;
    target.btnCallAction = null;
    target.groupFb = null;
    target.moreActionFb = null;
    target.groupAdmob = null;
    target.mediaAdmob = null;
    target.btnAdmobCallAction = null;
    target.tvAdmobTitle = null;
    target.tvAdmobSubtitle = null;
    target.moreActionAdmob = null;
  }
}
