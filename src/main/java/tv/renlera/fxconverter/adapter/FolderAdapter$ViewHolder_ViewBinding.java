/*
 * Connects FolderAdapter.ViewHolder's view fields to the child views of a row, looked up by id,
 * and later clears them through unbind. Each instance serves a single holder, and unbind can
 * succeed only once.
 */
package tv.renlera.fxconverter.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.renlera.fxconverter.R;

public class FolderAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FolderAdapter.ViewHolder target;

  @UiThread
  public FolderAdapter$ViewHolder_ViewBinding(FolderAdapter.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType finds the view by id under source and casts it to the given class;
    // the quoted field name appears in the exception Butter Knife throws when the view is missing
    // or has the wrong type.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.tv_count, "field 'tvCount'", TextView.class);
    target.ivThumb = Utils.findRequiredViewAsType(source, R.id.iv_thumb, "field 'ivThumb'", ImageView.class);
    target.ivCheck = Utils.findRequiredViewAsType(source, R.id.iv_check, "field 'ivCheck'", ImageView.class);
    // groupChecked and groupList are plain View fields, so they are looked up without a type cast.
    target.groupChecked = Utils.findRequiredView(source, R.id.group_checked, "field 'groupChecked'");
    target.groupAd = Utils.findRequiredViewAsType(source, R.id.group_ad, "field 'groupAd'", ViewGroup.class);
    target.groupList = Utils.findRequiredView(source, R.id.group_list, "field 'groupList'");
  }

  @Override
  @CallSuper
  public void unbind() {
    FolderAdapter.ViewHolder target = this.target;
    // A second unbind finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvCount = null;
    target.ivThumb = null;
    target.ivCheck = null;
    target.groupChecked = null;
    target.groupAd = null;
    target.groupList = null;
  }
}
