/*
 * Lists video folders from a database query and lets the user select, rename, hide, unhide or
 * delete them, and opens a folder's files in a child screen. The base class opens the Realm and
 * runs createQuery; onViewCreated then builds the adapter from a detached copy of those results,
 * and later database changes reach the adapter through the base class listener. File operations go
 * through FileHelper while the host activity's progress dialog is shown, and callbacks hide it
 * again. On removable storage, modifying actions need a saved tree URI first; without one the
 * document-tree dialog is shown instead.
 */
package tv.renlera.fxconverter.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.subscriptions.CompositeSubscription;

import tv.renlera.fxconverter.HomeActivity;
import tv.renlera.fxconverter.Prefs;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.activity.BaseSubscriptionActivity;
import tv.renlera.fxconverter.adapter.FolderAdapter;
import tv.renlera.fxconverter.ad.LoadingHost;
import tv.renlera.fxconverter.ad.NativeAdProvider;
import tv.renlera.fxconverter.ad.SelectionHost;
import tv.renlera.fxconverter.ad.TitledScreen;
import tv.renlera.fxconverter.database.VideoMetadataStore;
import tv.renlera.fxconverter.fragment.child.FileFragment;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.manager.SafeLinearLayoutManager;
import tv.renlera.fxconverter.model.VideoMetadata;
import tv.renlera.fxconverter.scan.VideoScanner;
import tv.renlera.fxconverter.util.FileHelper;
import tv.renlera.fxconverter.view.EmptyRecyclerView;

public class FolderFragment extends BaseFragment implements TitledScreen {

  /**
   * Assigned when ButterKnife.bind runs in onViewCreated, so these fields are null before the view
   * exists.
   */
  @BindView(R.id.rv_list) EmptyRecyclerView rvList;
  @BindView(R.id.empty_view) View emptyView;

  /**
   * Handed to the adapter and holds the scan subscription; onDestroy unsubscribes it once for the
   * fragment's lifetime.
   */
  private CompositeSubscription
      subscriptions =
      new CompositeSubscription();

  /**
   * Use this factory: BaseFragment.onCreate reads the secret flag from the arguments bundle, so
   * the bundle must be set.
   */
  public static FolderFragment newInstance(boolean secretMode) {
    FolderFragment fragment = new FolderFragment();
    Bundle args = new Bundle();
    args.putBoolean("isSecretMode", secretMode);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void selectAll(boolean selected) {
    getFolderAdapter().setAllChecked(selected);
  }

  /**
   * Always false; progress here is shown through the activity's progress dialog instead.
   */
  @Override public boolean isLoading() {
    return false;
  }

  /**
   * Gathers the video paths of every directory returned by getCheckedDirPaths(). It returns null and drops
   * the whole batch as soon as one directory is on removable storage with no saved tree URI. In
   * that case the document-tree dialog is shown instead, so the user can grant access first.
   */
  private List<String> collectPaths() {
    List<String> filePaths = new ArrayList<>();
    for (String dirPath : getFolderAdapter().getCheckedDirPaths()) {
      if (FileHelper.isOnRemovableStorage(dirPath) && FileHelper.getSavedTreeUri() == null) {
        FileHelper.showDocumentTreeDialog(getActivity());
        return null;
      }
      // The current secretMode is passed along, which is the same flag used to query the folders
      // that are shown.
      filePaths.addAll(VideoMetadataStore.listPaths(dirPath, secretMode));
    }
    return filePaths;
  }

  /**
   * The host may call this before onViewCreated has created the adapter, hence the null check.
   */
  @Override public void refreshThumbSetting() {
    if (getFolderAdapter() != null) getFolderAdapter().refreshThumbSetting();
  }

  /**
   * Skipped when the fragment is detached, the activity is finishing or no adapter exists yet.
   */
  @Override public void refreshAds() {
    if (getActivity() != null && !getActivity().isFinishing() && getFolderAdapter() != null) {
      getFolderAdapter().refreshAds();
    }
  }

  @Override public String getTitle() {
    if (secretMode) {
      return getString(R.string.secret);
    }
    return getString(R.string.bottom_nav_video);
  }

  /**
   * Refuses while a video is open in the player, then asks for confirmation. If collectPaths
   * returns null (storage access was requested) or an empty list, nothing is deleted, but
   * selection mode is still switched off.
   */
  @Override public void deleteSelected() {
    if (!isPlayerAvailable()) {
      showPlayerAlert();
    } else {
      confirmDelete(() -> {
        List<String> filePaths = collectPaths();
        if (filePaths != null && filePaths.size() > 0) {
          ((LoadingHost) getActivity()).getProgressDialog().show();
          FileHelper.deleteFiles(filePaths, status -> ((LoadingHost) getActivity()).getProgressDialog().hide());
          // The checked set is cleared here whatever status the deletion callback later receives.
          getFolderAdapter().clearCheckedDirPaths();
        }
        if (((BaseSubscriptionActivity) getActivity()).isSelectionMode()) {
          ((BaseSubscriptionActivity) getActivity()).setSelectionMode(false);
        }
      });
    }
  }

  /**
   * Narrows the base class adapter; returns null until onViewCreated assigns one.
   */
  protected FolderAdapter getFolderAdapter() {
    return (FolderAdapter) super.getAdapter();
  }

  /**
   * Called from BaseFragment.bindResults after realm has been assigned, so realm is open here.
   */
  @Override public RealmResults<VideoMetadata> createQuery() {
    return VideoMetadataStore.queryDirectories(realm, secretMode);
  }

  /**
   * Only rows whose action view has the root_folder id are handled here, and each such row carries
   * its VideoMetadata as the tag. Items are matched by their displayed title, compared
   * case-insensitively against string resources, so those titles must stay distinct. Every path
   * ends by returning the superclass result.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    if (item.getActionView().getId() != R.id.root_folder) {
      return super.onContextItemSelected(item);
    }
    String menuText = item.getTitle().toString();
    final VideoMetadata metadata = (VideoMetadata) item.getActionView().getTag();
    boolean isSDMode = FileHelper.isOnRemovableStorage(metadata.realmGet$_dirPath());
    // Rename, hide, unhide and delete change files, so on removable storage they need a saved tree
    // URI. Without one, the dialog asks for it and the action is skipped.
    List<String> needToChooseSD = new ArrayList<>();
    needToChooseSD.add(getString(R.string.menu_rename));
    needToChooseSD.add(getString(R.string.menu_secret_move));
    needToChooseSD.add(getString(R.string.menu_not_secret));
    needToChooseSD.add(getString(R.string.menu_delete));
    if (needToChooseSD.contains(menuText) && isSDMode) {
      if (FileHelper.getSavedTreeUri() == null) {
        FileHelper.showDocumentTreeDialog(getActivity());
        return super.onContextItemSelected(item);
      }
    }
    if (menuText.equalsIgnoreCase(getString(R.string.menu_select))) {
      ((SelectionHost) getActivity()).setSelectionMode(true);
      // Selection mode is switched on with this folder toggled, so it becomes the first checked
      // item.
      getFolderAdapter().toggleChecked(metadata);
    } else if (menuText.equalsIgnoreCase(getString(R.string.menu_rename))) {
      if (!isPlayerAvailable()) {
        showPlayerAlert();
      } else {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        TextView title = (TextView) inflater.inflate(R.layout.layout_dialog_title, null);
        title.setText(getString(R.string.menu_rename));
        View content = inflater.inflate(R.layout.layout_dialog_rename, null);
        final EditText editText = (EditText) content.findViewById(R.id.edit);
        editText.setText(metadata.realmGet$_displayDirName());
        // Puts the cursor after the current name.
        editText.setSelection(metadata.realmGet$_displayDirName().length());
        new AlertDialog.Builder(getActivity()).setCustomTitle(title).setView(content).setPositiveButton(R.string.ok, (dialog, which) -> {
          // An empty or invalid name only shows a toast; the dialog still closes and nothing is
          // renamed.
          if (TextUtils.isEmpty(editText.getText()) || !FileHelper.isValidFileName(editText.getText().toString())) {
            Toast.makeText(getActivity(), R.string.rename_empty_msg, Toast.LENGTH_SHORT).show();
            return;
          }
          // Replaces the last occurrence of the display name in the path. Example: for
          // /sdcard/Movies/Trips with display name Trips, the index is 15, and renaming to Holiday
          // gives /sdcard/Movies/Holiday.
          int index = metadata.realmGet$_dirPath().lastIndexOf(metadata.realmGet$_displayDirName());
          String toPath;
          if (index > 0) {
            toPath = metadata.realmGet$_dirPath().substring(0, index) + editText.getText().toString();
          } else {
            StringBuilder sb = new StringBuilder();
            String[] splits = metadata.realmGet$_dirPath().split("/");
            for (int i = 0; i < splits.length - 1; i++) {
              sb.append(splits[i]).append("/");
            }
            toPath = sb.toString() + editText.getText().toString();
          }
          // The existence check strips any "." plus secretExtension text from the target, while
          // the rename itself still uses toPath unchanged.
          File file = new File(toPath.replace("." + FileHelper.secretExtension, ""));
          if (file.exists() && file.isDirectory()) {
            Toast.makeText(getActivity(), R.string.already_exist_file_msg, Toast.LENGTH_SHORT).show();
          } else {
            // On removable storage the DocumentFile is renamed using only the new name; otherwise
            // renameFile gets the full paths. Database entries move only after a successful
            // rename.
            if (isSDMode) {
              DocumentFile src = FileHelper.findDocumentFile(metadata.realmGet$_dirPath());
              if (src != null && src.renameTo(editText.getText().toString())) {
                VideoMetadataStore.moveDirectory(metadata.realmGet$_dirPath(), toPath);
                Toast.makeText(getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(getActivity(), R.string.rename_fail, Toast.LENGTH_SHORT).show();
              }
            } else {
              if (FileHelper.renameFile(metadata.realmGet$_dirPath(), toPath)) {
                VideoMetadataStore.moveDirectory(metadata.realmGet$_dirPath(), toPath);
                Toast.makeText(getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(getActivity(), R.string.rename_fail, Toast.LENGTH_SHORT).show();
              }
            }
          }
        }).setNegativeButton(R.string.cancel, null).show();
      }
    } else if (menuText.equalsIgnoreCase(getString(R.string.menu_secret_move))) {
      if (!isPlayerAvailable()) {
        showPlayerAlert();
      } else {
        ((LoadingHost) getActivity()).getProgressDialog().show();
        // The last argument is true here and false in the not-secret branch. On success only the
        // dialog is hidden; on failure the activity's hideProgress is called.
        FileHelper.toggleSecretMode(VideoMetadataStore.listPaths(metadata.realmGet$_dirPath(), secretMode), status -> {
          if (status) {
            ((LoadingHost) getActivity()).getProgressDialog().hide();
          } else {
            ((LoadingHost) getActivity()).hideProgress();
          }
        }, true);
      }
    } else if (menuText.equalsIgnoreCase(getString(R.string.menu_not_secret))) {
      ((LoadingHost) getActivity()).getProgressDialog().show();
      // Unlike the branch above, this one makes no player check before starting.
      FileHelper.toggleSecretMode(VideoMetadataStore.listPaths(metadata.realmGet$_dirPath(), secretMode), status -> {
        if (status) {
          ((LoadingHost) getActivity()).getProgressDialog().hide();
        } else {
          ((LoadingHost) getActivity()).hideProgress();
        }
      }, false);
    } else if (menuText.equalsIgnoreCase(getString(R.string.menu_delete))) {
      if (!isPlayerAvailable()) {
        showPlayerAlert();
      } else {
        confirmDelete(() -> {
          ((LoadingHost) getActivity()).getProgressDialog().show();
          // Deletes every path listPaths returns for this one folder, without going through
          // collectPaths or the checked set.
          FileHelper.deleteFiles(VideoMetadataStore.listPaths(metadata.realmGet$_dirPath(), secretMode), status -> ((LoadingHost) getActivity()).getProgressDialog().hide());
        });
      }
    }
    // Handled items also return the superclass result rather than true.
    return super.onContextItemSelected(item);
  }

  @Override @Nullable public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_folder, container, false);
  }

  /**
   * Runs before the base class removes the change listener and closes realm, so the adapter and
   * recycler are released while results are still live.
   */
  @Override public void onDestroy() {
    Logger.logWarningDefault("onDestroy");
    getFolderAdapter().destroy();
    subscriptions.unsubscribe();
    if (rvList != null) {
      rvList.detachAdapterObserver();
      rvList.setAdapter(null);
    }
    super.onDestroy();
  }

  @Override public void onResume() {
    super.onResume();
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    // Must run first: it opens realm and runs createQuery, and the adapter below is built from a
    // detached copy of those results.
    super.onViewCreated(view, savedInstanceState);
    ButterKnife.bind(this, view);
    rvList.setEmptyView(emptyView);
    rvList.setLayoutManager(new SafeLinearLayoutManager(getActivity()));
    rvList.setItemAnimator(null);
    // A row tap opens FileFragment for that folder on the child back stack. It also registers a
    // listener holding the sort order at that moment, so returning can compare it and reload if it
    // changed.
    adapter = new FolderAdapter(realm.copyFromRealm(results), (itemView, title, metadata) -> {
      final BaseFragment.SortOrder sortOrder = Prefs.getSortType();
      FileFragment fragment = FileFragment.newInstance(metadata.realmGet$_dirPath(), title, secretMode);
      getChildFragmentManager().beginTransaction().addToBackStack("local").add(R.id.detail, fragment).commitAllowingStateLoss();
      getChildFragmentManager().addOnBackStackChangedListener(
          new FolderBackStackListener(this, sortOrder, itemView));
    }, secretMode, subscriptions, (SelectionHost) getActivity(), (NativeAdProvider) getActivity());
    rvList.setAdapter(getFolderAdapter());
    // Scanning runs only outside secret mode. Its callback refreshes the activity's ads only while
    // the fragment is attached and read permission is granted.
    if (!secretMode) {
      subscriptions.add(VideoScanner.scanVideos(() -> {
        if ((getActivity() != null) && FileHelper.hasReadStoragePermission()) {
          ((HomeActivity) getActivity()).refreshAds();
        }
      }));
    }
  }

  /**
   * onConfirmed runs only on the positive button; cancel just dismisses the dialog.
   */
  private void confirmDelete(Runnable onConfirmed) {
    new AlertDialog.Builder(getContext()).setMessage(R.string.del_folder_msg)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.menu_delete, (dialog, which) -> onConfirmed.run())
        .show();
  }
}
