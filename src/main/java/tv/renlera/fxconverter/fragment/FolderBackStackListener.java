/*
 * Refreshes a folder list once the user backs out of every child screen opened from it. If the
 * sort preference changed in the meantime, the whole query is reloaded; otherwise only the tapped
 * row is redrawn.
 */
package tv.renlera.fxconverter.fragment;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import tv.renlera.fxconverter.Prefs;

class FolderBackStackListener implements FragmentManager.OnBackStackChangedListener {
  final FolderFragment fragment;
  final BaseFragment.SortOrder sortOrder;
  final View view;

  FolderBackStackListener(FolderFragment fragment, BaseFragment.SortOrder sortOrder, View view) {
    this.fragment = fragment;
    this.sortOrder = sortOrder;
    this.view = view;
  }

  @Override public void onBackStackChanged() {
    // A count below one means the last child was just popped; pushes and partial pops are ignored.
    if (fragment.getChildFragmentManager().getBackStackEntryCount() < 1) {
      fragment.refreshAds();
      if (sortOrder != Prefs.getSortType()) {
        fragment.reloadResults();
      } else {
        fragment.getFolderAdapter().notifyItemChanged(
            fragment.rvList.getLayoutManager().getPosition(view));
      }
      // Removing itself makes the listener one-shot, and each row tap registers a fresh one.
      fragment.getChildFragmentManager().removeOnBackStackChangedListener(FolderBackStackListener.this);
    }
  }
}
