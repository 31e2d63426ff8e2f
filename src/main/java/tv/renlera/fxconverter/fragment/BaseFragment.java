package tv.renlera.fxconverter.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.RealmResults;
import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import tv.renlera.fxconverter.HomeActivity;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.ad.DataBindable;
import tv.renlera.fxconverter.database.VideoMetadataStore;
import tv.renlera.fxconverter.model.VideoMetadata;
import tv.renlera.fxconverter.view.PlayerLayout;

/**
 * Base for lists backed by a database query. It registers itself on results and forwards the index
 * arrays passed to onChange() to the adapter.
 */
public abstract class BaseFragment extends Fragment implements OrderedRealmCollectionChangeListener<RealmResults<VideoMetadata>> {

  public enum SortOrder {NAMEASC, NAMEDESC, DATEASC, DATEDESC, ENJOYASC, ENJOYDESC, SIZEASC, SIZEDESC}

  protected Realm realm;
  protected RealmResults<VideoMetadata> results;
  protected DataBindable adapter;
  protected boolean secretMode = false;

  /**
   * Calls removeAllChangeListeners() on any previous results before replacing them with a new
   * query and registering this fragment on it.
   */
  private void bindResults() {
    if (results != null) results.removeAllChangeListeners();
    results = createQuery();
    results.addChangeListener(this);
  }

  /**
   * Always allowed in secret mode. Otherwise the player layout must be absent or have no current
   * video.
   */
  protected boolean isPlayerAvailable() {
    if (secretMode) {
      return true;
    }
    PlayerLayout layout = ((HomeActivity) getActivity()).getPlayerLayout();
    return layout == null || layout.currentVideo() == null;
  }

  /**
   * Unchecked cast: the caller chooses T, and a wrong type fails only where the result is used.
   */
  protected <T extends RecyclerView.Adapter> T getAdapter() {
    if (adapter != null) {
      return (T) adapter;
    }
    return null;
  }

  protected void showPlayerAlert() {
    new AlertDialog.Builder(getContext())
        .setMessage(R.string.menu_played_video_alert)
        .setNegativeButton(R.string.ok, null)
        .show();
  }

  /**
   * Requires arguments holding "isSecretMode". A fragment created without arguments throws here.
   */
  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    secretMode = bundle.getBoolean("isSecretMode");
  }

  @Override public void onDestroy() {
    // An IllegalStateException during teardown is swallowed so the database close below still
    // runs.
    try {
      if (results != null && realm != null && !realm.isClosed()) {
        results.removeAllChangeListeners();
        results = null;
      }
    } catch (IllegalStateException e) {
      //ignore
    }
    if (realm != null && !realm.isClosed()) {
      realm.close();
      realm = null;
    }
    super.onDestroy();
  }

  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // A view made again (back from the back stack) closes the instance the earlier view opened.
    Realm previous = realm;
    realm = VideoMetadataStore.getRealm();
    bindResults();
    if (previous != null && !previous.isClosed()) {
      previous.close();
    }
  }

  /**
   * Each non-empty index array is forwarded to the adapter. The changes become a position-to-item
   * map and the deletions a list of positions. The insertions are sorted and become an ordered map.
   * onResultsChanged runs after every call, even when all arrays are empty.
   */
  @Override public void onChange(RealmResults<VideoMetadata> collection, OrderedCollectionChangeSet changeSet) {
    if (changeSet.getChanges() != null && changeSet.getChanges().length > 0) {
      SimpleArrayMap<Integer, VideoMetadata> changedItems = new SimpleArrayMap<>();
      for (int i : changeSet.getChanges()) {
        changedItems.put(i, realm.copyFromRealm(collection.get(i)));
      }
      if (changedItems.size() > 0) {
        adapter.changeItems(changedItems);
      }
    }
    if (changeSet.getDeletions() != null && changeSet.getDeletions().length > 0) {
      List<Integer> removedPositions = new ArrayList<>();
      for (int i : changeSet.getDeletions()) {
        removedPositions.add(i);
      }
      if (removedPositions.size() > 0) {
        adapter.removeItems(removedPositions);
      }
    }
    if (changeSet.getInsertions() != null && changeSet.getInsertions().length > 0) {
      LinkedHashMap<Integer, VideoMetadata> insertedItems = new LinkedHashMap<>();
      Arrays.sort(changeSet.getInsertions());
      for (int i : changeSet.getInsertions()) {
        insertedItems.put(i, realm.copyFromRealm(collection.get(i)));
      }
      if (insertedItems.size() > 0) {
        adapter.insertItems(insertedItems);
      }
    }
    onResultsChanged();
  }

  /**
   * Hook for subclasses, called after every change batch.
   */
  public void onResultsChanged() {
  }

  protected abstract RealmResults<VideoMetadata> createQuery();

  /**
   * Does nothing while results is null. FolderFragment requeries directories; other subclasses
   * query files in getSourceFolder(), which is null unless overridden.
   */
  public void reloadResults() {
    if (results != null) {
      results.removeAllChangeListeners();
      if (this instanceof FolderFragment) {
        results = VideoMetadataStore.queryDirectories(realm, secretMode);
      } else {
        results = VideoMetadataStore.queryFilesInDir(realm, getSourceFolder(), secretMode);
      }
      adapter.resetItems(realm.copyFromRealm(results));
      results.addChangeListener(this);
    }
  }

  public String getSourceFolder() {
    return null;
  }
}
