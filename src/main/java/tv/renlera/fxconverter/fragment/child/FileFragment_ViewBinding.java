/*
 * Connects FileFragment to its layout: the constructor finds rv_list and empty_view in the source
 * view and assigns them to the fragment's fields, and unbind clears them again. ButterKnife's
 * required lookups throw when a view is missing from the layout.
 */
package tv.renlera.fxconverter.fragment.child;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.view.EmptyRecyclerView;

public class FileFragment_ViewBinding implements Unbinder {
  private FileFragment target;

  @UiThread
  public FileFragment_ViewBinding(FileFragment target, View source) {
    this.target = target;

    target.rvList = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'rvList'", EmptyRecyclerView.class);
    target.emptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    FileFragment target = this.target;
    // Works only once; a second call throws because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvList = null;
    target.emptyView = null;
  }
}
