/*
 * Lists the video records of one folder, in normal or secret mode, and runs per-file actions on
 * them. newInstance packs the folder, title and mode into arguments, and onCreate reads them back.
 * onViewCreated then builds a FileAdapter over a detached copy of the results from createQuery,
 * and onResultsChanged keeps the adapter's current-path marker in step. Context-menu items and the
 * TitledScreen callbacks route to the play, convert, rename, secret-toggle, delete, subtitle and
 * codec-info helpers. These hand the work to FileHelper, VideoMetadataStore or the host's player
 * and progress dialog, and onDestroyView and onDestroy undo the listener, subscriptions and
 * adapter.
 */
package tv.renlera.fxconverter.fragment.child;

import android.content.Intent;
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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.realm.RealmResults;
import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.subscriptions.CompositeSubscription;

import tv.renlera.fxconverter.HomeActivity;
import tv.renlera.fxconverter.MyApplication;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.ad.LoadingHost;
import tv.renlera.fxconverter.ad.NativeAdProvider;
import tv.renlera.fxconverter.ad.SelectionHost;
import tv.renlera.fxconverter.ad.TitledScreen;
import tv.renlera.fxconverter.activity.BaseSubscriptionActivity;
import tv.renlera.fxconverter.activity.ConverterActivity;
import tv.renlera.fxconverter.adapter.FileAdapter;
import tv.renlera.fxconverter.adapter.FileChooserAdapter;
import tv.renlera.fxconverter.database.VideoMetadataStore;
import tv.renlera.fxconverter.fragment.BaseFragment;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.manager.SafeLinearLayoutManager;
import tv.renlera.fxconverter.model.VideoMetadata;
import tv.renlera.fxconverter.util.FileHelper;
import tv.renlera.fxconverter.util.MediaExtensions;
import tv.renlera.fxconverter.view.EmptyRecyclerView;
import tv.renlera.medialibrary.FFMediaInfo;
import tv.renlera.medialibrary.FFSurfaceView;

/**
 * The host activity is cast to HomeActivity, LoadingHost, SelectionHost, NativeAdProvider and
 * BaseSubscriptionActivity on different paths, so a host missing any of these throws
 * ClassCastException on the path that casts to it.
 */
public class FileFragment extends BaseFragment implements TitledScreen {
   /**
    * The argument keys written here must match the ones onCreate reads; renaming only one side
    * leaves the field null or false.
    */
   public static FileFragment newInstance(String dirPath, String displayTitle, boolean isSecretMode) {
      FileFragment fileFragment = new FileFragment();
      Bundle bundle = new Bundle();
      bundle.putString("dirPath", dirPath);
      bundle.putString("displayTitle", displayTitle);
      bundle.putBoolean("isSecretMode", isSecretMode);
      fileFragment.setArguments(bundle);
      return fileFragment;
   }

   /**
    * Assigned by FileFragment_ViewBinding when ButterKnife.bind runs in onViewCreated.
    */
   @BindView(R.id.rv_list) EmptyRecyclerView rvList;
   @BindView(R.id.empty_view) View emptyView;

   private String dirPath;
   private String displayTitle;

   /**
    * Created in onViewCreated, then removed and nulled in onDestroyView, so each view lifetime
    * registers exactly one listener.
    */
   private FragmentManager.OnBackStackChangedListener backStackListener = null;

   /**
    * Plays through the HomeActivity player layout. A managed Realm object is first copied out, so
    * setting customSubPath changes only the detached copy, not the stored record, and needs no
    * write transaction. The Realm instance taken here is closed after play has been called.
    */
   private void playVideo(VideoMetadata videoMetadata, String subtitlePath, boolean playFromBegin) {
      Realm realm = VideoMetadataStore.getRealm();

      if (videoMetadata.isManaged()) {
         videoMetadata = realm.copyFromRealm(videoMetadata);
      }

      // A null subtitlePath keeps whatever customSubPath the record already carries.
      if (subtitlePath != null) {
         videoMetadata.customSubPath = subtitlePath;
      }

      ((HomeActivity) getActivity()).getPlayerLayout()
              .play(getActivity(), videoMetadata, -1.0f, null, playFromBegin, FFSurfaceView.RenderMode.NORMAL, 0, null);
      realm.close();
   }

   /**
    * Returns null rather than an empty list when a selected path is on removable storage and no
    * tree URI is saved, so the caller can tell that case apart.
    */
   private List<String> getCheckedPaths() {
      List<String> selectedVideoPathList = new ArrayList<>();

      // deleteSelected() clears the selection after deleting.
      selectedVideoPathList.addAll(getFileAdapter().getSelectedPaths());

      // Files on removable storage need a granted document tree first
      for (String path: selectedVideoPathList) {
         if (FileHelper.isOnRemovableStorage(path)
                 && FileHelper.getSavedTreeUri() == null) {
            FileHelper.showDocumentTreeDialog(getActivity());
            return null;
         }
      }
      return selectedVideoPathList;
   }

   /**
    * Gives the adapter the full path of the record that findLatest returns for this folder and
    * mode, or null when it returns none; this runs when the view is created and on every result
    * change.
    */
   private void refreshMetadata() {
      VideoMetadata videoMetadata = VideoMetadataStore.findLatest(dirPath, secretMode, false);
      getFileAdapter().setCurrentPath(videoMetadata != null ? videoMetadata.realmGet$_fullPath() : null);
   }

   /**
    * Handed to the FileAdapter in onViewCreated and unsubscribed in onDestroy, so the
    * subscriptions the adapter adds to it end with the fragment.
    */
   private CompositeSubscription subscriptions = new CompositeSubscription();

   @Override
   public void refreshThumbSetting() {
      if (getFileAdapter() != null) {
         getFileAdapter().refreshThumbSetting();
      }
   }

   @Override
   public void refreshAds() {
      // Skips the refresh when the host is gone or finishing, or when there is no adapter yet.
      if (getActivity() == null || getActivity().isFinishing() || getFileAdapter() == null) {
         return;
      }
      getFileAdapter().refreshAds();
   }

   @Override
   public String getTitle() {
      return displayTitle;
   }

   @Override
   public boolean isLoading() {
      // Always returns true.
      return true;
   }

   @Override
   public void deleteSelected() {
      if (!isPlayerAvailable()) {
         showPlayerAlert();
         return;
      }
      confirmDelete(() -> {
         List<String> deletable = getCheckedPaths();
         if (deletable != null && deletable.size() > 0) {
            ((LoadingHost) getActivity()).getProgressDialog().show();
            FileHelper.deleteFiles(deletable, (aVoid) -> {
               ((LoadingHost) getActivity()).getProgressDialog().hide();
            });
            getFileAdapter().clearSelection();
         }
         if (((BaseSubscriptionActivity) getActivity()).isSelectionMode()) {
            ((BaseSubscriptionActivity) getActivity()).setSelectionMode(false);
         }
      });
   }

   /**
    * Fragment에서 다뤄지는 파일 리스트 데이터를 기반으로 처리하는
    * {@link RecyclerView.Adapter}를 반환한다.
    */
   protected FileAdapter getFileAdapter() {
      // Casts the adapter that onViewCreated stores, so it must be a FileAdapter.
      return (FileAdapter) super.getAdapter();
   }

   @Override
   public String getSourceFolder() {
      return dirPath;
   }

   @Override
   protected RealmResults<VideoMetadata> createQuery() {
      // Selects the records under dirPath for the current secret mode; onViewCreated copies these
      // results into the adapter.
      return VideoMetadataStore.queryFilesInDir(realm, dirPath, secretMode);
   }

   @Override
   public void onResultsChanged() {
      refreshMetadata();
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      String title;
      boolean isRemovableStorage;
      final VideoMetadata videoMetadata;
      // Only menus opened on a file row, whose action view id is root_file, are handled; all
      // others go straight to the superclass.
      if (item.getActionView().getId() != R.id.root_file) {
         return super.onContextItemSelected(item);
      }

      title = item.getTitle().toString();
      // The row's VideoMetadata is carried in the action view's tag.
      videoMetadata = (VideoMetadata) item.getActionView().getTag();
      isRemovableStorage = FileHelper.isOnRemovableStorage(
              (videoMetadata).realmGet$_dirPath());

      // Convert, rename, leave-secret and delete change the file, so on removable storage with no
      // saved tree URI they stop here and show the document tree dialog instead.
      List<String> needsDocTree = new ArrayList<>();
      needsDocTree.add(getContext().getString(R.string.menu_convert));
      needsDocTree.add(getString(R.string.menu_rename));
      needsDocTree.add(getString(R.string.menu_not_secret));
      needsDocTree.add(getString(R.string.menu_delete));
      if (needsDocTree.contains(title)
              && isRemovableStorage
              && FileHelper.getSavedTreeUri() == null) {
         FileHelper.showDocumentTreeDialog(getActivity());
         return super.onContextItemSelected(item);
      }

      // The first test that matches wins. Convert and resume match by contains, and the rest by
      // case-insensitive equality. Play and resume both call playVideo with playFromBegin false;
      // only play-from-beginning passes true.
      if (title.equalsIgnoreCase(getString(R.string.menu_play))) {
         playVideo(videoMetadata, null, false);

      } else if (title.contains(getContext().getString(R.string.menu_convert))) {
         startConverter(videoMetadata, null, false);

      } else if (title.contains(getString(R.string.menu_play_resume))) {
         playVideo(videoMetadata, null, false);

      } else if (title.equalsIgnoreCase(getString(R.string.menu_play_beginning))) {
         playVideo(videoMetadata, null, true);

      } else if (title.equalsIgnoreCase(getString(R.string.menu_select))) {
         ((SelectionHost) getActivity()).setSelectionMode(true);
         // After selection mode is turned on, the row the menu was opened on is toggled into the
         // selection.
         getFileAdapter().toggleSelection(videoMetadata);

      } else if (title.equalsIgnoreCase(getString(R.string.menu_rename))) {
         if (!isPlayerAvailable()) {
            showPlayerAlert();
         } else {
            showRenameDialog(videoMetadata, isRemovableStorage);
         }

      } else if (title.equalsIgnoreCase(getString(R.string.menu_secret_move))) {
         if (!isPlayerAvailable()) {
            showPlayerAlert();
         } else {
            moveToSecret(videoMetadata);
         }

      } else if (title.equalsIgnoreCase(getString(R.string.menu_not_secret))) {
         ((LoadingHost) getActivity()).getProgressDialog().show();
         List deletePaths = new ArrayList();
         deletePaths.add(videoMetadata.realmGet$_fullPath());
         // Passes false where moveToSecret passes true. A true status hides the progress dialog;
         // false calls the host's hideProgress instead.
         FileHelper.toggleSecretMode(deletePaths, (status) -> {
            if (status) {
               ((LoadingHost) getActivity()).getProgressDialog().hide();
            } else {
               ((LoadingHost) getActivity()).hideProgress();
            }
         }, false);

      } else if (title.equalsIgnoreCase(getString(R.string.menu_delete))) {
         if (!isPlayerAvailable()) {
            showPlayerAlert();
         } else {
            // Uses the same confirmation as deleteSelected but deletes only this row's path, since
            // the removable-storage check has already run above.
            confirmDelete(() -> {
               ((LoadingHost) getActivity()).getProgressDialog().show();
               List deletePaths = new ArrayList();
               deletePaths.add(videoMetadata.realmGet$_fullPath());
               FileHelper.deleteFiles(deletePaths, (aVoid) -> {
                  ((LoadingHost) getActivity()).getProgressDialog().hide();
               });
            });
         }

      } else if (title.equalsIgnoreCase(getString(R.string.menu_subtitle))) {
         // The chooser lists the video's own folder, filtered to subtitle extensions, and is shown
         // inside a dialog.
         RecyclerView recyclerView = new RecyclerView(getActivity());
         recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
         recyclerView.setItemAnimator(null);

         FileChooserAdapter chooserAdapter = new FileChooserAdapter(
                 new File(videoMetadata.realmGet$_dirPath()),
                 MediaExtensions.getSubtitleExtensionList());
         recyclerView.setAdapter(chooserAdapter);

         new AlertDialog.Builder(getActivity())
                 .setView(recyclerView)
                 .setTitle(R.string.menu_subtitle)
                 .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String selectedSubtitle = chooserAdapter.getSelectedPath();
                    // A missing or empty choice only shows an error toast; a chosen file becomes
                    // the customSubPath for playback with playFromBegin false.
                    if (selectedSubtitle == null || selectedSubtitle.length() < 1) {
                       MyApplication.getInstance().showToast(getString(R.string.explorer_popup_err_msg));
                    } else {
                       playVideo(videoMetadata, chooserAdapter.getSelectedPath(), false);
                    }
                 })
                 .setNegativeButton(R.string.cancel, null)
                 .show();

      } else if (title.equalsIgnoreCase(getString(R.string.menu_codec_info))) {
         showCodecInfo(videoMetadata.realmGet$_fullPath());
      }
      // Every handled item still returns the superclass result.
      return super.onContextItemSelected(item);
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without arguments, dirPath and displayTitle stay null.
      if (getArguments() != null) {
         dirPath = getArguments().getString("dirPath");
         displayTitle = getArguments().getString("displayTitle");
         secretMode = getArguments().getBoolean("isSecretMode");
      }
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_file, container, false);
   }

   @Override
   public void onDestroy() {
      // The adapter is torn down and the subscriptions cancelled before super.onDestroy. The
      // rvList null check covers a view that was never bound.
      getFileAdapter().destroy();
      subscriptions.unsubscribe();
      if (rvList != null) {
         rvList.detachAdapterObserver();
         rvList.setAdapter(null);
      }
      super.onDestroy();
   }

   @Override
   public void onDestroyView() {
      FragmentManager fragmentManager = getFragmentManager();
      // The listener refers to this fragment, so it is removed along with the view; onViewCreated
      // registers a fresh one for the next view.
      if (fragmentManager != null && backStackListener != null) {
         fragmentManager.removeOnBackStackChangedListener(backStackListener);
         backStackListener = null;
      }
      super.onDestroyView();
   }

   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      ButterKnife.bind(this, view);
      rvList.setEmptyView(emptyView);
      rvList.setLayoutManager(new SafeLinearLayoutManager(getActivity()));
      rvList.setItemAnimator(null);
      // copyFromRealm gives the adapter an unmanaged snapshot of the results, detached from the
      // Realm. A click on an item's footer opens the converter for that record.
      adapter = new FileAdapter(realm.copyFromRealm(results),
              (itemView, title, footer) -> {
                 startConverter(footer, null, false);
              },
              secretMode,
              subscriptions,
              (SelectionHost)getActivity(),
              (NativeAdProvider)getActivity());
      // The marker is set before the adapter is attached, so the first layout already shows it.
      refreshMetadata();
      rvList.setAdapter(getFileAdapter());

      if (getFragmentManager() != null) {
         // Every back stack change shows the title of the screen on view, but only if the host is a
         // LoadingHost.
         backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
               if (getActivity() instanceof LoadingHost){
                  ((LoadingHost)getActivity()).showTitle();
               }
            }
         };
         getFragmentManager().addOnBackStackChangedListener(backStackListener);
      }
   }

   private void showCodecInfo(String filepath) {
      // Reads the file at filepath and renders every field into a single dialog message.
      FFMediaInfo ffMediaInfo = new FFMediaInfo(filepath);

      String mimeType = ffMediaInfo.getMimeType();
      String audioCodecName = ffMediaInfo.getAudioCodecLongName();
      String videoCcodecName = ffMediaInfo.getVideoCodecLongName();

      String audioCodecShort = ffMediaInfo.getAudioCodecName();
      String videoCodecShort = ffMediaInfo.getVideoCodecName();

      // The Mime section is left out when the type is empty, so the message then starts with the
      // blank lines before [Audio Codec].
      String mimeInfo =
              mimeType.length() > 0 ? ("[Mime]" + "\n" + mimeType) : "";
      String audioInfo =
              "\n\n[Audio Codec]" + "\n" + audioCodecShort + " / " + audioCodecName +
                      "\n\n[Audio Info]" + "\n" + "sampleRate : " + ffMediaInfo.getSampleRate() +
                      "\n" + "channel : " + ffMediaInfo.getChannelCount();

      // Frame rate, width and height are rounded; a frame rate of 29.97 is shown as frameRate :
      // 30.
      String videoInfo =
              "\n\n[Video Codec]" + "\n" + videoCodecShort + " / " + videoCcodecName +
                      "\n\n[Video Info]" + "\n" + "frameRate : " + Math.round(ffMediaInfo.getFrameRate()) +
                      "\n" + "width : " + Math.round(ffMediaInfo.getFrameWidth()) +
                      "\n" + "height : " + Math.round(ffMediaInfo.getFrameHeight()) +
                      "\n" + "profile : " + ffMediaInfo.getVideoCodecProfile() +
                      "\n" + "level : " + ffMediaInfo.getVideoCodecLevel();

      String finalMsg = mimeInfo + audioInfo + videoInfo;

      new AlertDialog.Builder(getContext())
              .setTitle(R.string.menu_codec_info)
              .setMessage(finalMsg)
              .setPositiveButton(R.string.ok, null)
              .show();
   }

   /**
    * Follows the same flow as the leave-secret menu branch, but passes true to toggleSecretMode.
    */
   private void moveToSecret(VideoMetadata videoMetadata) {
      ((LoadingHost) getActivity()).getProgressDialog().show();
      List<String> secretVideoPathList = new ArrayList<>();
      secretVideoPathList.add(videoMetadata.realmGet$_fullPath());
      FileHelper.toggleSecretMode(secretVideoPathList, (status) -> {
         if (status) ((LoadingHost) getActivity()).getProgressDialog().hide();
         else ((LoadingHost) getActivity()).hideProgress();
      }, true);
   }

   /**
    * FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing ConverterActivity in the
    * task rather than stacking a new one. Only the action and the videoMetadata extra are put into
    * the intent.
    */
   private void startConverter(VideoMetadata videoMetadata, String arg, boolean isVod) {
      Intent intent = new Intent(getContext(), ConverterActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.setAction("tv.renlera.fxconverter.show_convert_option");
      intent.putExtra("videoMetadata", videoMetadata);
      startActivity(intent);

      Logger.logDebugDefault("\uD83E\uDD21 convertVideo(): " +
              "videoMetaData=" + videoMetadata.toString() +
              " intent=" + intent.toString());

   }

   @Override
   public void selectAll(boolean selected) {
      // Selects every item when selected is true and clears the selection otherwise.
      getFileAdapter().selectAll(selected);
   }

   /**
    * The block runs only on the positive button; cancel just dismisses the dialog.
    */
   private void confirmDelete(Runnable block) {
      new AlertDialog.Builder(getContext())
              .setMessage(R.string.del_file_msg)
              .setNegativeButton(R.string.cancel, null)
              .setPositiveButton(R.string.menu_delete, (dialog, which) -> block.run())
              .show();
   }

   /**
    * Renames one file, then its record. The new path is the part of the full path before the last
    * occurrence of the display name, plus the typed name, plus "." and the mime type when set,
    * plus the secret extension in secret mode. Example: full path /sdcard/Movies/clip.mp4, display
    * name clip, mime type mp4 and typed trip give index 15, so the new path is
    * /sdcard/Movies/trip.mp4.
    */
   private void showRenameDialog(VideoMetadata videoMetadata, Boolean isRemovableStorage) {
      final LayoutInflater li = LayoutInflater.from(getActivity());
      View titleView = li.inflate(R.layout.layout_dialog_title, null);
      ((TextView)titleView).setText(getString(R.string.menu_rename));
      View layout = li.inflate(R.layout.layout_dialog_rename, null);
      final EditText editName =
              (EditText) layout.findViewById(R.id.edit);
      editName.setText(videoMetadata.realmGet$_displayFileName());
      editName.setSelection(videoMetadata.realmGet$_displayFileName().length());
      new AlertDialog.Builder(getActivity())
              .setTitle(R.string.menu_rename)
              .setView(layout)
              .setPositiveButton(R.string.ok, (dialog, which) -> {
                 // An empty name, or one that isValidFileName rejects, only shows the
                 // rename_empty_msg toast.
                 if (!TextUtils.isEmpty(editName.getText()) &&
                         FileHelper.isValidFileName(editName.getText().toString())) {
                    String newPath;
                    int index = videoMetadata.realmGet$_fullPath().lastIndexOf(
                            videoMetadata.realmGet$_displayFileName());
                    // A display name that does not occur in the full path cannot be located, so
                    // the rename fails.
                    if (index < 0) {
                       Toast.makeText(getActivity(),
                               R.string.rename_fail, Toast.LENGTH_SHORT).show();
                       return;
                    }
                    newPath = videoMetadata.realmGet$_fullPath().substring(0, index) +
                            editName.getText().toString();
                    if (videoMetadata.realmGet$_mimeType() != null) {
                       newPath += "." + videoMetadata.realmGet$_mimeType();
                    }
                    if (secretMode) {
                       newPath += "." + FileHelper.secretExtension;
                    }

                    // Check for an existing file under the plain (non-secret) name
                    File checkFile = new File(newPath.replace("." +
                            FileHelper.secretExtension, ""));
                    // The existence check uses the path with the secret suffix removed.
                    if (checkFile.exists() && checkFile.isFile()) {
                       Toast.makeText(getActivity(),
                               R.string.already_exist_file_msg, Toast.LENGTH_SHORT).show();
                       return;
                    }

                    Map<String, String> renameVideoInfoMap = new HashMap<>();
                    renameVideoInfoMap.put(videoMetadata.realmGet$_fullPath(), newPath);

                    // On removable storage the DocumentFile takes the bare new name; otherwise
                    // FileHelper.renameFile moves the file to the full path. In both cases the
                    // record is updated through VideoMetadataStore only after the file rename
                    // succeeds.
                    if (isRemovableStorage) {
                       String newName = editName.getText().toString();
                       if (videoMetadata.realmGet$_mimeType() != null) {
                          newName += "." + videoMetadata.realmGet$_mimeType();
                       }
                       if (secretMode) {
                          newName += "." + FileHelper.secretExtension;
                       }
                       DocumentFile selectedDocument =
                               FileHelper.findDocumentFile(videoMetadata.realmGet$_fullPath());
                       if (selectedDocument == null || !selectedDocument.renameTo(newName)) {
                          Toast.makeText(getActivity(),
                                  R.string.rename_fail, Toast.LENGTH_SHORT).show();
                          return;
                       }
                       VideoMetadataStore.renameFiles(renameVideoInfoMap);
                       Toast.makeText(getActivity(),
                               R.string.rename_success, Toast.LENGTH_SHORT).show();
                    } else {
                       if (FileHelper.renameFile(videoMetadata.realmGet$_fullPath(), newPath)) {
                          VideoMetadataStore.renameFiles(renameVideoInfoMap);
                          Toast.makeText(getActivity(),
                                  R.string.rename_success, Toast.LENGTH_SHORT).show();
                       } else {
                          Toast.makeText(getActivity(),
                                  R.string.rename_fail, Toast.LENGTH_SHORT).show();
                       }
                    }
                 } else {
                    Toast.makeText(getActivity(),
                            R.string.rename_empty_msg, Toast.LENGTH_SHORT).show();
                 }
              })
              .setNegativeButton(R.string.cancel, null)
              .show();
   }
}
