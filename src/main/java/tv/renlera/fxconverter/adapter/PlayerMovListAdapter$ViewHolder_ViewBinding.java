/*
 * Connects PlayerMovListAdapter.ViewHolder's view fields to the views of one player list row by
 * id, and later clears them through unbind. A row without any of these ids, or with one of the
 * wrong type, makes construction throw. Each instance serves a single holder, and unbind can
 * succeed only once.
 */
package tv.renlera.fxconverter.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.renlera.fxconverter.R;

public class PlayerMovListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PlayerMovListAdapter.ViewHolder target;

  @UiThread
  public PlayerMovListAdapter$ViewHolder_ViewBinding(PlayerMovListAdapter.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType finds the view by id under source and casts it; the quoted field name
    // appears in the exception Butter Knife throws when the view is missing or has the wrong type.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvFormat = Utils.findRequiredViewAsType(source, R.id.tv_format, "field 'tvFormat'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tv_size, "field 'tvSize'", TextView.class);
    target.tvDuration = Utils.findRequiredViewAsType(source, R.id.tv_duration, "field 'tvDuration'", TextView.class);
    target.ivThumb = Utils.findRequiredViewAsType(source, R.id.iv_thumb, "field 'ivThumb'", ImageView.class);
    target.ivThumbPlaying = Utils.findRequiredViewAsType(source, R.id.iv_thumb_playing, "field 'ivThumbPlaying'", ImageView.class);
    // group_thumb must be a RelativeLayout, because the holder sets its click listener on it and
    // stores it in a RelativeLayout field.
    target.groupThumb = Utils.findRequiredViewAsType(source, R.id.group_thumb, "field 'groupThumb'", RelativeLayout.class);
    target.pbPlayed = Utils.findRequiredViewAsType(source, R.id.pb_played, "field 'pbPlayed'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlayerMovListAdapter.ViewHolder target = this.target;
    // A second unbind finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so a failed second unbind cannot reach the
    // holder.
    this.target = null;

    target.tvTitle = null;
    target.tvFormat = null;
    target.tvSize = null;
    target.tvDuration = null;
    target.ivThumb = null;
    target.ivThumbPlaying = null;
    target.groupThumb = null;
    target.pbPlayed = null;
  }
}
