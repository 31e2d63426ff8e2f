/*
 * Keeps a Realm database of VideoMetadata records for local and remote video files, and offers the
 * queries and edits the app makes on it. initRealm must run first, because every other method
 * reaches the store through getRealm and the default configuration it sets up. Most methods open
 * their own Realm, run one transaction and close it again. The query helpers that return
 * RealmResults instead take the caller's Realm and give back live results tied to it. Thumbnails
 * in ThumbnailCache are dropped alongside records that are deleted or whose played position
 * changes.
 */
package tv.renlera.fxconverter.database;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;
import io.realm.RealmObjectSchema;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.fragment.BaseFragment;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.manager.SettingsManager;
import tv.renlera.fxconverter.model.NetworkConfig;
import tv.renlera.fxconverter.model.VideoMetadata;
import tv.renlera.fxconverter.Prefs;
import tv.renlera.fxconverter.util.FileHelper;
import tv.renlera.fxconverter.util.ThumbnailCache;

public class VideoMetadataStore {
    public static void initRealm(final Context context) {
        Realm.init(context);

        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        // Schema version 2 pairs with the migration steps below: each step handles one old version
        // and passes on to the next.
        builder.schemaVersion(2)  // schema version
                .migration((DynamicRealm realm, long oldVersion, long newVersion) -> {
                    // A store at version 0 gets the non-null _passive flag added to NetworkConfig
                    // and set to false on every existing object. oldVersion is then bumped so the
                    // same call also runs the version-1 step, taking a 0 store all the way to 2.
                    if (oldVersion == 0) {
                        RealmObjectSchema networkSchema = realm.getSchema().get(NetworkConfig.class.getSimpleName());
                        if (networkSchema != null) {
                            networkSchema.addField("_passive", Boolean.class, new FieldAttribute[0])
                                    .setNullable("_passive", false).transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.setBoolean("_passive", false);
                                }
                            });
                        }
                        oldVersion++;
                    }
                    // The step from version 1 changes no schema; it only turns the touch-pointer
                    // setting off in SettingsManager.
                    if (oldVersion == 1) {
                        SettingsManager.getInstance()
                                .set(context.getString(R.string.setting_show_touch_pointer), false);
                    }
                });

        Realm.setDefaultConfiguration(builder.build());
    }

    /**
     * Both branches require _fromLocal to be true. The flag only chooses whether _fullPath must
     * end with FileHelper.secretExtension (true) or must not (false), because not() negates just
     * the endsWith condition that follows it.
     */
    private static RealmQuery<VideoMetadata> buildQuery(Realm realm, boolean fromLocal) {
        if (fromLocal) {
            RealmQuery<VideoMetadata> query = realm.where(VideoMetadata.class);
            query.equalTo("_fromLocal", true);
            query.endsWith("_fullPath", FileHelper.secretExtension);
            return query;
        } else {
            RealmQuery<VideoMetadata> query = realm.where(VideoMetadata.class);
            query.equalTo("_fromLocal", true);
            query.not();
            query.endsWith("_fullPath", FileHelper.secretExtension);
            return query;
        }
    }

    /**
     * Clears played time, played percent and modified date on every record, local and remote. A
     * record with _modifiedDate 0 is then skipped by findLatest's first query.
     */
    public static void resetPlayedState() {
        Realm realm = getRealm();
        realm.executeTransaction(realm1 -> {
            for (VideoMetadata metadata : realm1.where(VideoMetadata.class).findAll()) {
                metadata.realmSet$_playedTimeSec(0);
                metadata.realmSet$_playedPercent(0);
                metadata.realmSet$_modifiedDate(0);
            }
        });
        realm.close();
    }

    /**
     * Each caller owns the instance it gets and must close it; the methods here do so before
     * returning.
     */
    public static Realm getRealm() {
        return Realm.getDefaultInstance();
    }

    /**
     * Deletes each local record whose file is no longer a readable media file or no longer a
     * regular file.
     */
    public static void removeMissingFiles() {
        Realm realm = getRealm();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery query = realm.where(VideoMetadata.class);
                query.equalTo("_fromLocal", true);
                RealmResults list = query.findAll();
                List<String> removedFiles = new ArrayList<>();
                // Walks backwards because deleteFromRealm shrinks the live results, so the entries
                // still to visit keep their indices.
                for (int k = list.size() - 1; k >= 0; k--) {
                    VideoMetadata item = (VideoMetadata) list.get(k);
                    File file = new File(item.realmGet$_fullPath());
                    if (!FileHelper.isReadableMediaFile(file) || !file.isFile()) {
                        removedFiles.add(item.realmGet$_fullPath());
                        item.deleteFromRealm();
                    }
                }
                // Thumbnails are dropped in one batch, still inside the transaction, and only when
                // something was deleted.
                if (removedFiles.size() > 0) {
                    ThumbnailCache.getInstance().
                            removeThumbnails(removedFiles, true);
                }
            }
        });
        realm.close();
    }

    /**
     * Exact match on _dirPath, filtered by buildQuery; countLocalInDir instead matches by prefix
     * and takes no extension filter.
     */
    public static long countInDir(String dirName, boolean fromLocal) {
        Realm realm = getRealm();

        RealmQuery<VideoMetadata> query = buildQuery(realm, fromLocal);
        query.equalTo("_dirPath", dirName);
        long count = query.count();
        realm.close();
        return count;
    }

    /**
     * Returns the work rather than running it, so setModifiedDate, or a caller that batches
     * transactions, decides when it runs. Remote records and a null file are left untouched.
     */
    public static Realm.Transaction updateModifiedDate(VideoMetadata currentFile, long modifiedDate) {
        return new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (currentFile == null || !currentFile.realmGet$_fromLocal()) {
                    return;
                }
                // An unmanaged copy, such as the one findLatest returns, cannot be written in a
                // transaction. The stored record with the same _fullPath is updated instead, and
                // nothing happens if none exists.
                if (!currentFile.isManaged()) {
                    RealmQuery query = realm.where(VideoMetadata.class);
                    query.equalTo("_fullPath", currentFile.realmGet$_fullPath());
                    VideoMetadata managedFile = (VideoMetadata) query.findFirst();
                    if (managedFile != null) {
                        managedFile.realmSet$_modifiedDate(modifiedDate);
                    }
                } else {
                    currentFile.realmSet$_modifiedDate(modifiedDate);
                }
            }
        };
    }

    /**
     * The thumbnail for the path is removed first, for local and remote files alike, so a fresh
     * one reflects the new position.
     */
    public static Realm.Transaction updatePlayedPosition(VideoMetadata currentFile, long position, long duration) {
        return new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (currentFile != null) {
                    ThumbnailCache.getInstance().removeThumbnail(currentFile.realmGet$_fullPath(),
                            currentFile.realmGet$_fromLocal());
                    if (!currentFile.isManaged()) {
                        RealmQuery query = realm.where(VideoMetadata.class);
                        query.equalTo("_fullPath", currentFile.realmGet$_fullPath());
                        VideoMetadata managedFile = (VideoMetadata) query.findFirst();
                        if (managedFile != null) {
                            managedFile.realmSet$_playedTimeSec(position);
                            // A zero duration leaves the percent as it was, which avoids dividing
                            // by zero. Position and duration must share a unit: position 450 and
                            // duration 1800 give 450*100/1800 = 25. The float arithmetic and int
                            // cast truncate any fraction.
                            if (duration != 0) {
                                managedFile.realmSet$_playedPercent((int) ((float) position * 100 / duration));
                            }
                        }
                    } else {
                        currentFile.realmSet$_playedTimeSec(position);
                        if (duration != 0) {
                            currentFile.realmSet$_playedPercent((int) ((float) position * 100 / duration));
                        }
                    }
                }
            }
        };
    }

    /**
     * Null or empty input returns before any Realm is opened. Thumbnails are removed after the
     * Realm is closed, for every listed path, whether or not a record matched.
     */
    public static void deleteByPaths(List<String> deleteList) {
        if (deleteList == null || deleteList.size() == 0) {
            return;
        }
        String[] pathArray = new String[deleteList.size()];
        deleteList.toArray(pathArray);
        Realm realm = getRealm();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery query = realm.where(VideoMetadata.class);
                query.in("_fullPath", pathArray);
                RealmResults list = query.findAll();
                list.deleteAllFromRealm();
            }
        });
        realm.close();
        ThumbnailCache.getInstance().removeThumbnails(deleteList, true);
    }


    /**
     * Runs on the caller's Realm, so the managed result is valid only while that Realm stays open.
     * Returns null when nothing matches.
     */
    public static VideoMetadata findByPath(Realm realm, String fullPath) {
        RealmQuery query = realm.where(VideoMetadata.class);
        query.equalTo("_fullPath", fullPath);
        return (VideoMetadata) query.findFirst();
    }

    public static void removeDuplicates() {
        Realm realm = getRealm();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery query = realm.where(VideoMetadata.class);
                query.equalTo("_fromLocal", true);
                // Works from an unmanaged copy of all local records so that deletions inside the
                // loop cannot shift the list being walked.
                List list = realm.copyFromRealm(query.findAll());

                for (int k = 0; k < list.size(); k++) {
                    String path = ((VideoMetadata) list.get(k)).realmGet$_fullPath();
                    RealmQuery query2 = realm.where(VideoMetadata.class);
                    query2.equalTo("_fromLocal", true);
                    query2.equalTo("_fullPath", path);
                    // Only local records are counted here, but the delete query below matches
                    // _fullPath regardless of _fromLocal.
                    if (query2.count() > 1) { // Duplicate
                        RealmQuery duplicate = realm.where(VideoMetadata.class);
                        duplicate.equalTo("_fullPath", path);
                        RealmResults deleteList = duplicate.findAll();
                        // Keeps the entry at index 0 and deletes the rest from the end. Each
                        // deletion is logged and reported, so three copies of a path give two
                        // reports. A later visit to the same path then sees a count of 1 and skips
                        // it.
                        for (int i = deleteList.size() - 1; i > 0; i--) {
                            ((VideoMetadata) deleteList.get(i)).deleteFromRealm();

                            FirebaseCrashlytics.getInstance().log(
                                    "E/checkWholeFile: list error");
                            FirebaseCrashlytics.getInstance().recordException(
                                    new IllegalStateException("Duplicate _fullPath."));
                            Logger.logWarningDefault("Duplicate _fullPath.");
                        }
                    }
                }
            }
        });
        realm.close();
    }

    /**
     * An empty list opens no Realm. Each path deletes local records whose _dirPath begins with it,
     * so records in subdirectories go too. Thumbnails are not touched here.
     */
    public static void removeDirectories(List<String> removedDirs) {
        if (removedDirs.size() == 0) {
            return;
        }
        Realm realm = getRealm();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (String dirPath : removedDirs) {
                    RealmQuery query = realm.where(VideoMetadata.class);
                    query.equalTo("_fromLocal", true);
                    query.beginsWith("_dirPath", dirPath);
                    RealmResults delete = query.findAll();
                    delete.deleteAllFromRealm();
                }
            }
        });
        realm.close();
    }

    /**
     * Gives one record per distinct _dirPath, ordered by the key of the saved sort order. The
     * first sort orders all matching files, and distinct then collapses them per directory. The
     * SIZE orders and any other value not named here fall to the last branch, which sorts by
     * _modifiedDate descending.
     */
    public static RealmResults<VideoMetadata> queryDirectories(Realm realm, boolean fromLocal) {
        BaseFragment.SortOrder sortOrder = Prefs.getSortType();
        if (sortOrder == BaseFragment.SortOrder.NAMEASC) {
            return buildQuery(realm, fromLocal).findAllSorted(new String[]{"_displayDirName", "_date", "_modifiedDate"},
                    new Sort[]{Sort.ASCENDING, Sort.DESCENDING, Sort.DESCENDING})
                    .where().distinct("_dirPath").sort("_displayDirName", Sort.ASCENDING);
        } else if (sortOrder == BaseFragment.SortOrder.NAMEDESC) {
            return buildQuery(realm, fromLocal).findAllSorted(new String[]{"_displayDirName", "_date", "_modifiedDate"},
                    new Sort[]{Sort.ASCENDING, Sort.DESCENDING, Sort.DESCENDING})
                    .where().distinct("_dirPath").sort("_displayDirName", Sort.DESCENDING);
        } else if (sortOrder == BaseFragment.SortOrder.DATEASC) {
            return buildQuery(realm, fromLocal).findAllSorted(new String[]{"_date", "_displayDirName", "_modifiedDate"},
                    new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING})
                    .where().distinct("_dirPath").sort("_date", Sort.ASCENDING);
        } else if (sortOrder == BaseFragment.SortOrder.DATEDESC) {
            return buildQuery(realm, fromLocal).findAllSorted(new String[]{"_date", "_displayDirName", "_modifiedDate"},
                    new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING})
                    .where().distinct("_dirPath").sort("_date", Sort.DESCENDING);
        } else if (sortOrder == BaseFragment.SortOrder.ENJOYASC) {
            return buildQuery(realm, fromLocal).findAllSorted(new String[]{"_modifiedDate", "_displayDirName", "_date"},
                    new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING})
                    .where().distinct("_dirPath").sort("_modifiedDate", Sort.ASCENDING);
        } else {
            return buildQuery(realm, fromLocal).findAllSorted(new String[]{"_modifiedDate", "_displayDirName", "_date"},
                    new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING})
                    .where().distinct("_dirPath").sort("_modifiedDate", Sort.DESCENDING);
        }
    }

    /**
     * Exact _dirPath match under buildQuery's filter. Apart from the name-only orders, ties are
     * broken by _displayFileName ascending. ENJOYDESC and any unlisted order fall to the last
     * branch, played percent descending.
     */
    public static RealmResults<VideoMetadata> queryFilesInDir(Realm realm, String currentDirPath, boolean fromLocal) {
        RealmQuery<VideoMetadata> query = buildQuery(realm, fromLocal);
        query.equalTo("_dirPath", currentDirPath);

        BaseFragment.SortOrder sortOrder = Prefs.getSortType();
        if (sortOrder == BaseFragment.SortOrder.NAMEASC) {
            return query.findAllSorted(new String[]{"_displayFileName"},
                    new Sort[]{Sort.ASCENDING});
        } else if (sortOrder == BaseFragment.SortOrder.NAMEDESC) {
            return query.findAllSorted(new String[]{"_displayFileName"},
                    new Sort[]{Sort.DESCENDING});
        } else if (sortOrder == BaseFragment.SortOrder.DATEASC) {
            return query.findAllSorted(new String[]{"_date", "_displayFileName"},
                    new Sort[]{Sort.ASCENDING, Sort.ASCENDING});
        } else if (sortOrder == BaseFragment.SortOrder.DATEDESC) {
            return query.findAllSorted(new String[]{"_date", "_displayFileName"},
                    new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
        } else if (sortOrder == BaseFragment.SortOrder.SIZEASC) {
            return query.findAllSorted(new String[]{"_size", "_displayFileName"},
                    new Sort[]{Sort.ASCENDING, Sort.ASCENDING});
        } else if (sortOrder == BaseFragment.SortOrder.SIZEDESC) {
            return query.findAllSorted(new String[]{"_size", "_displayFileName"},
                    new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
        } else if (sortOrder == BaseFragment.SortOrder.ENJOYASC) {
            return query.findAllSorted(new String[]{"_playedPercent", "_displayFileName"},
                    new Sort[]{Sort.ASCENDING, Sort.ASCENDING});
        } else {
            return query.findAllSorted(new String[]{"_playedPercent", "_displayFileName"},
                    new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
        }
    }

    /**
     * Only remote records, without buildQuery's extension filter, always sorted by display file
     * name.
     */
    public static RealmResults<VideoMetadata> queryRemoteInDir(Realm realm, String currentDirPath) {
        RealmQuery query = realm.where(VideoMetadata.class);
        query.equalTo("_fromLocal", false);
        query.equalTo("_dirPath", currentDirPath);
        return query.findAllSorted("_displayFileName", Sort.ASCENDING);
    }

    /**
     * Prefers the file with the newest non-zero _modifiedDate. Only when none exists and
     * orderByDate is set does it fall back to the newest _date. Returns an unmanaged copy, usable
     * after the Realm is closed, or null.
     */
    public static VideoMetadata findLatest(String dirPath, boolean isLocal, boolean orderByDate) {
        Realm realm = getRealm();
        RealmQuery<VideoMetadata> query = buildQuery(realm, isLocal);
        query.equalTo("_dirPath", dirPath);
        query.greaterThan("_modifiedDate", 0);
        RealmResults list = query.findAllSorted("_modifiedDate", Sort.DESCENDING);
        if (list.size() == 0 && orderByDate) {
            query = buildQuery(realm, isLocal);
            query.equalTo("_dirPath", dirPath);
            list = query.findAllSorted("_date", Sort.DESCENDING);
        }
        VideoMetadata file = list.size() > 0 ? (VideoMetadata) realm.copyFromRealm((RealmModel) list.get(0)) : null;
        realm.close();
        return file;
    }

    /**
     * Prefix match on _dirPath, so files in subdirectories are counted as well.
     */
    public static long countLocalInDir(String currentSelectedDir) {
        Realm realm = getRealm();
        RealmQuery query = realm.where(VideoMetadata.class);
        query.equalTo("_fromLocal", true);
        query.beginsWith("_dirPath", currentSelectedDir);
        long totalCount = query.count();
        realm.close();
        return totalCount;
    }

    /**
     * Synchronized so two callers cannot both find a path absent and insert it twice. The caller's
     * list is changed in place: unreadable local entries and entries whose _fullPath is already
     * stored are removed, and the rest are saved.
     */
    public synchronized static void cleanAndSave(ArrayList<VideoMetadata> metadata) {
        Realm realm = getRealm();
        // Walks backwards so removing index k leaves the indices still to visit unchanged. Remote
        // entries skip the readability check.
        for (int k = metadata.size() - 1; k >= 0; k--) {
            if (metadata.get(k).realmGet$_fromLocal() &&
                    !FileHelper.isReadableMediaFile(new File(metadata.get(k).realmGet$_fullPath()))) {
                metadata.remove(k);
            } else {
                RealmQuery query = realm.where(VideoMetadata.class);
                query.equalTo("_fullPath", metadata.get(k).realmGet$_fullPath());
                if (query.count() > 0) {
                    metadata.remove(k);
                } else {
                    if (metadata.get(k).realmGet$_displayDirName() != null) {
                        // NFC normalization makes a decomposed name, such as 'e' followed by a
                        // combining acute accent, compare equal to the single precomposed
                        // character.
                        metadata.get(k).realmSet$_displayDirName(Normalizer.normalize(
                                metadata.get(k).realmGet$_displayDirName(), Normalizer.Form.NFC));
                    }
                }
            }
        }
        // No transaction is opened when every entry was filtered out.
        if (metadata.size() > 0) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealm(metadata);
                }
            });
        }
        realm.close();
    }

    /**
     * A null file reaches the transaction, which returns without writing.
     */
    public static void setModifiedDate(VideoMetadata currentFile, long modifiedDate) {
        Realm realm = getRealm();
        RealmTransactions.runAll(realm, updateModifiedDate(currentFile, modifiedDate));
        realm.close();
    }

    public static void setPlayedPosition(VideoMetadata currentFile, long position, long duration) {
        if (currentFile == null) {
            return;
        }
        Realm realm = getRealm();
        RealmTransactions.runAll(realm, updatePlayedPosition(currentFile, position, duration));
        realm.close();
    }

    /**
     * Collects the full paths of files directly in sourceDir, filtered by buildQuery.
     */
    public static List<String> listPaths(String sourceDir, boolean fromLocal) {
        List<String> summary = new ArrayList<>();
        Realm realm = getRealm();
        RealmQuery<VideoMetadata> query = buildQuery(realm, fromLocal);
        query.equalTo("_dirPath", sourceDir);
        for (VideoMetadata file : query.findAll()) {
            summary.add(file.realmGet$_fullPath());
        }
        realm.close();
        return summary;
    }

    /**
     * The map keys are current paths and the values are new paths. An empty map returns before any
     * Realm is opened.
     */
    public static void renameFiles(final Map<String, String> from) {
        String[] realmIn = new String[from.keySet().size()];
        from.keySet().toArray(realmIn);

        if (realmIn.length == 0) {
            return;
        }
        Realm realm = getRealm();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery query = realm.where(VideoMetadata.class);
                query.in("_fullPath", realmIn);
                RealmResults<VideoMetadata> list = query.findAll();
                for (VideoMetadata file: list) {
                    String newPath = from.get(file.realmGet$_fullPath());
                    Logger.logInfoDefault("renameFile [" + file.realmGet$_fullPath() +
                            "] to [" + newPath + "]");
                    // When the new file does not exist on disk, the record keeps its old path and
                    // fields.
                    if (!(new File(newPath)).exists()) {
                        continue;
                    }
                    // The date is refreshed from the renamed file's last-modified time.
                    file.realmSet$_date((new File(newPath)).lastModified());
                    file.realmSet$_fullPath(newPath);
                    String[] pathParts = newPath.split("/");
                    String displayFileNameTail = "." + FileHelper.secretExtension;
                    // For a last segment "clip.mp4", with any "." plus FileHelper.secretExtension
                    // removed first, extParts is ["clip","mp4"]. The display name becomes "clip"
                    // and _mimeType becomes "mp4". A name with no dot, such as "clip", gives one
                    // part, so _mimeType is set to null.
                    String[] extParts = pathParts[pathParts.length - 1].replace(displayFileNameTail, "").split("\\.");
                    file.realmSet$_displayFileName(pathParts[pathParts.length - 1].replace(
                            "." + extParts[extParts.length - 1], "").replace(
                            displayFileNameTail, ""));
                    if (extParts.length == 1) {
                        file.realmSet$_mimeType(null);
                    } else {
                        file.realmSet$_mimeType(extParts[extParts.length - 1].toLowerCase());
                    }
                }
            }
        });
        realm.close();
    }

    /**
     * A missing destination directory cancels the move before any Realm is opened. Local and
     * remote records under the source directory are all updated.
     */
    public static void moveDirectory(final String sourceDir, final String destDir) {
        if (!(new File(destDir).exists())) {
            return;
        }
        String sourceDirModified = sourceDir;
        // Adding a trailing slash makes the prefix "/a/b/" miss a sibling such as "/a/bc/". It
        // also means stored _dirPath values must end with "/" for the directory itself to match.
        if (!sourceDir.endsWith("/")) {
            sourceDirModified += "/";
        }
        String destDirModified = destDir;
        if (!destDir.endsWith("/")) {
            destDirModified += "/";
        }
        Realm realm = getRealm();
        String finalSourceDirModified = sourceDirModified;
        String finalDestDirModified = destDirModified;
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery query = realm.where(VideoMetadata.class);
                query.beginsWith("_dirPath", finalSourceDirModified);
                RealmResults<VideoMetadata> list = query.findAll();

                for (VideoMetadata file: list) {
                    // Only files directly in the source directory are renamed for display. For
                    // "/x/y/", split gives ["", "x", "y"] because trailing empty strings are
                    // dropped, so the new name is "y".
                    if (file.realmGet$_dirPath().equalsIgnoreCase(finalSourceDirModified)) {
                        String[] parts = finalDestDirModified.split("/");
                        file.realmSet$_displayDirName(parts[parts.length - 1]);
                    }
                    // String.replace rewrites every occurrence of the source prefix in both paths,
                    // so records in subdirectories move along with the directory.
                    file.realmSet$_dirPath(file.realmGet$_dirPath().replace(finalSourceDirModified, finalDestDirModified));
                    file.realmSet$_fullPath(file.realmGet$_fullPath().replace(finalSourceDirModified, finalDestDirModified));
                }
            }
        });
        realm.close();
    }
}
