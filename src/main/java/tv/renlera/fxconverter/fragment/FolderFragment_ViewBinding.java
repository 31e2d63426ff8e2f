/*
 * Assigns FolderFragment's list and empty-view fields from views found under a given root, and
 * clears them again on unbind.
 */
package tv.renlera.fxconverter.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.view.EmptyRecyclerView;

public class FolderFragment_ViewBinding implements Unbinder {
  private FolderFragment target;

  @UiThread
  public FolderFragment_ViewBinding(FolderFragment target, View source) {
    this.target = target;

    // The required lookups throw when the id is missing or has the wrong type, rather than leaving
    // the field null.
    target.rvList = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'rvList'", EmptyRecyclerView.class);
    target.emptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    FolderFragment target = this.target;
    // unbind works only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvList = null;
    target.emptyView = null;
  }
}
