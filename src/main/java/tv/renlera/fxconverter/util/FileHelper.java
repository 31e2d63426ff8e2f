/*
 * Helpers for media files, storage and the bundled FFmpeg library. detectRemovableStorage fills
 * the shared static removableStoragePath. isOnRemovableStorage, findDocumentFile,
 * getDisplayDirName and listDirectoryEntries all compare against it, so it should run before them.
 * Files on the SD card are reached through a document-tree URI saved in Prefs, and plain File
 * calls are used elsewhere. deleteFiles and toggleSecretMode do their file work on an io thread,
 * update VideoMetadataStore to match, and report on the main thread. getVideoMetadata builds
 * records from a path, with an FFmpeg duration probe when needed.
 */
package tv.renlera.fxconverter.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tv.renlera.fxconverter.MyApplication;
import tv.renlera.fxconverter.Prefs;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.database.VideoMetadataStore;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.model.FileChooserModel;
import tv.renlera.fxconverter.model.VideoMetadata;
import tv.renlera.medialibrary.FFMediaInfo;

public class FileHelper {

    /**
     * The SD card root with a trailing "/". It stays null until detectRemovableStorage runs, and
     * also stays null when no secondary volume is found.
     */
    private static String removableStoragePath;

    /**
     * The suffix appended to hide a file. toggleSecretMode adds and removes it, and
     * buildVideoMetadata strips it from display names and types.
     */
    public static String secretExtension = "msplayer";

    /**
     * Returns null for missing, unreadable, empty or dot-prefixed files. The FFmpeg probe runs
     * only when the caller's duration is below 1. If the record still has no duration, the
     * caller's value is stored: a caller duration of 0 with a probe result of 0 stores 0.
     */
    public static VideoMetadata getVideoMetadata(String path, long duration) {
        File file = new File(path);
        if (!isReadableMediaFile(file)) {
            return null;
        }
        VideoMetadata videoMetadata = buildVideoMetadata(path, duration < 1);
        if (videoMetadata.realmGet$_duration() < 1) {
            videoMetadata.realmSet$_duration(duration);
        }
        return videoMetadata;
    }

    public static String getFfmpegCombZipName() {
        return "libffmpeg.fp.comb.zip";
    }

    /**
     * Names must match zip entry names exactly, because extractLibraries filters entries with
     * contains on this list.
     */
    public static List<String> getFfmpegLibraryNames() {
        List<String> libraryNames = new ArrayList<String>();
        libraryNames.add("libffmpeg.fp.32bit.v2.8.6.so");
        libraryNames.add("libffmpeg.fp.64bit.v2.8.6.so");
        return libraryNames;
    }

    /**
     * Rejects a trailing dot and the reserved characters \ / : * ? " < > |. An empty name passes.
     */
    public static boolean isValidFileName(String name) {
        if (name.endsWith("."))
            return false;

        List<String> invalidChars = new ArrayList<>();
        invalidChars.add("\\");
        invalidChars.add("/");
        invalidChars.add(":");
        invalidChars.add("*");
        invalidChars.add("?");
        invalidChars.add("\"");
        invalidChars.add("<");
        invalidChars.add(">");
        invalidChars.add("|");

        for (String c : invalidChars) {
            if (name.contains(c))
                return false;
        }
        return true;
    }

    public static String getRemovableStoragePath() {
        return removableStoragePath;
    }

    /**
     * Observable.from without a scheduler runs synchronously, so removableStoragePath is final
     * once this returns. It is cleared first, so a removed card leaves it null.
     */
    public static void detectRemovableStorage() {
        removableStoragePath = null;

        Observable.from(StorageDirs.getCacheDirs())
                .filter(f -> f != null && f.exists())
                .toList()
                .subscribe(fs -> {

                    // A single cache dir means only primary storage. Any dir outside the primary
                    // root is taken, and when several qualify the last one wins.
                    if (fs.size() > 1) {
                        String root = Environment.getExternalStorageDirectory().getPath();
                        for (File f : fs) {
                            String path = f.getPath();
                            if (path.startsWith(root))
                                continue;

                            removableStoragePath = path;
                        }
                    }

                    if (removableStoragePath != null) {
                        // Cuts the app-specific tail: "/storage/XXXX-XXXX/Android/data/pkg/cache"
                        // becomes "/storage/XXXX-XXXX", then "/storage/XXXX-XXXX/".
                        removableStoragePath = removableStoragePath.split("/Android")[0];

                        if (!removableStoragePath.endsWith("/")) {
                            removableStoragePath = removableStoragePath + "/";
                        }
                    }

                    Logger.logInfoDefault("removableStorageRootPath = " + removableStoragePath);

                }, Logger::logException);
    }

    /**
     * Copies the listed .so entries out of the zip into the app files directory. The target name
     * depends on whether the entry name contains "64bit". Returns true if at least one file was
     * written, even when a later entry fails.
     */
    public static boolean extractLibraries(String zipFilePath) {
        File directory = new File(zipFilePath);
        int filesWrote = 0;

        FileInputStream fInput = null;
        ZipInputStream zipInput = null;

        try {
            fInput = new FileInputStream(directory);
            zipInput = new ZipInputStream(fInput);

            ZipEntry entry = null;
            List<String> libraryNames = getFfmpegLibraryNames();

            // getNextEntry positions the stream at the next entry, so the inner read loop ends at
            // -1 when that entry's data ends, not at the end of the zip.
            while ((entry = zipInput.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;

                // FFMPEG 라이브러리 파일만 복사
                String entryName = entry.getName();
                String ext = MediaExtensions.getFileExtension(entryName);
                if (ext.equalsIgnoreCase("so") && libraryNames.contains(entryName)) {

                    File fNew = null;
                    // Both library names map onto two fixed target files, so a second extraction
                    // overwrites the earlier copies.
                    if (entryName.contains("64bit")) {
                        fNew = new File(MyApplication.getInstance().getFilesDir(), "/libffmpeg-armebi-x64.so");
                    } else {
                        fNew = new File(MyApplication.getInstance().getFilesDir(), "/libffmpeg-armebi-x86.so");
                    }

                    FileOutputStream fOut = null;
                    try {
                        fOut = new FileOutputStream(fNew);

                        int n = -1;
                        byte[] buffer = new byte[2048];
                        while ((n = zipInput.read(buffer)) != -1) {
                            fOut.write(buffer, 0, n);
                        }

                        filesWrote++;
                    } finally {
                        if (fOut != null) {
                            fOut.close();
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure stops processing of the remaining entries, but files already written
            // still count toward the result.
            Logger.logException(e);
        } finally {
            try {
                if (zipInput != null) {
                    zipInput.close();
                }
            } catch (IOException e) {
                Logger.logException(e);
            }
            try {
                if (fInput != null) {
                    fInput.close();
                }
            } catch (IOException e) {
                Logger.logException(e);
            }
        }

        return filesWrote > 0;
    }

    /**
     * Returns true only when the device has a handler for ACTION_OPEN_DOCUMENT_TREE (API 21+), a
     * removable root has been detected, and the path starts with that root.
     */
    public static boolean isOnRemovableStorage(String path) {
        boolean sdCardSupport = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            ActivityInfo activityInfo = intent.resolveActivityInfo(
                    MyApplication.getInstance().getPackageManager(), 0);
            if (activityInfo != null) {
                sdCardSupport = true;
            }
        }

        return sdCardSupport
                && removableStoragePath != null
                && path.startsWith(removableStoragePath);
    }

    /**
     * Splits the path on "/", so it needs at least one separator.
     * "/storage/emulated/0/Movies/clip.mp4.msplayer" gives dir name "Movies", dirPath
     * "/storage/emulated/0/Movies/", display name "clip" and type "mp4".
     */
    private static VideoMetadata buildVideoMetadata(String videoUri, boolean retrieveDuration) {
        VideoMetadata metadata = new VideoMetadata();

        // Directory, full path
        String[] uriParts = videoUri.split("/");
        metadata.realmSet$_displayDirName(uriParts[uriParts.length - 2]);
        String dirPath = videoUri.replace(uriParts[uriParts.length - 1], "");
        metadata.realmSet$_dirPath(dirPath);

        metadata.realmSet$_fullPath(videoUri);

        // Name, MimeType
        String fileName = uriParts[uriParts.length - 1];
        // The secret suffix is removed first, so a hidden file still reports its real extension.
        String[] nameParts = fileName.replace("." + secretExtension, "").split("\\.");
        String extension = nameParts[nameParts.length - 1];
        metadata.realmSet$_displayFileName(fileName.replace("." + extension, "").replace("." + secretExtension, ""));
        // A name with no dot gives a single part, so no type is stored.
        if (nameParts.length == 1) {
            metadata.realmSet$_mimeType(null);
        } else {
            metadata.realmSet$_mimeType(extension.toLowerCase());
        }

        // Date, Size
        try {
            File file = new File(videoUri);
            if (file.exists()) {
                // Date and size stay unset when the file does not exist.
                metadata.realmSet$_date(file.lastModified());
                metadata.realmSet$_size(file.length());
            }
        } catch (Exception e) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            String msg = "E/getVideoMetadataPrivate: Parse error";
            crashlytics.log(msg);
            crashlytics.recordException(e);
        }

        if (retrieveDuration) {
            FFMediaInfo parser = new FFMediaInfo(videoUri);
            // FFMediaInfo reports microseconds, and the record stores milliseconds: 5,000,000 µs
            // becomes 5000.
            long duration = parser.getDurationUs() / 1000;
            metadata.realmSet$_duration(duration);
        }

        return metadata;
    }

    /**
     * Returns null when the user has never granted an SD card tree or the grant was cleared.
     */
    public static Uri getSavedTreeUri() {
        String uriString = Prefs.getString(Prefs.removableStorage, null);
        if (uriString != null) {
            return Uri.parse(uriString);
        }
        return null;
    }

    /**
     * Walks down from the granted tree root one path segment at a time. Needs removableStoragePath
     * to be non-null, because replace rejects a null target. With root "/storage/X/",
     * "/storage/X/Movies/a.mp4" becomes segments "Movies" and "a.mp4".
     */
    public static DocumentFile findDocumentFile(String filePath) {
        DocumentFile documentFile = null;

        Uri treeUri = getSavedTreeUri();
        if (treeUri == null)
            return null;

        DocumentFile root = DocumentFile.fromTreeUri(MyApplication.getInstance(), treeUri);
        documentFile = root;

        String targetPath = filePath.replace(removableStoragePath, "");

        String[] dirs = targetPath.split("/");
        for (String dir : dirs) {
            // Once a segment is missing, the rest of the walk keeps the result null.
            if (documentFile != null) {
                documentFile = documentFile.findFile(dir);
            }
        }

        // 경로를 찾을 수 없으면 저장된 URI 초기화
        if (documentFile == null) {
            // Clears the grant, so the next lookup returns null and the user has to pick the tree
            // again, for example through showDocumentTreeDialog.
            saveTreeUri(null);
        }

        return documentFile;
    }

    /**
     * Passing null stores null, which getSavedTreeUri then reads as no grant.
     */
    public static void saveTreeUri(Uri uri) {
        String uriString = uri != null ? uri.toString() : null;
        Prefs.putString(Prefs.removableStorage, uriString);
    }

    public static boolean renameFile(String path, String newPath) {
        File file = new File(path);
        return file.renameTo(new File(newPath));
    }

    /**
     * A missing file counts as deleted, so its stale record is also removed. SD card files go
     * through SAF, and a null DocumentFile counts as failure. onResult receives true both on
     * success and on error.
     */
    public static void deleteFiles(List<String> paths, Action1<Boolean> onResult) {
        Observable.defer(() -> {

            List<String> deletedPaths = new ArrayList<>();
            for (String path : paths) {
                File file = new File(path);
                // A record goes only with its file: a file that could not be deleted keeps it.
                boolean deleted = true;
                if (file.exists()) {
                    if (FileHelper.isOnRemovableStorage(path)) {
                        // on external SDCard
                        DocumentFile docFile = FileHelper.findDocumentFile(path);
                        deleted = docFile != null && docFile.delete();
                    } else {
                        deleted = file.delete();
                    }
                }
                if (deleted) {
                    deletedPaths.add(path);
                }
            }

            // realm
            VideoMetadataStore.deleteByPaths(deletedPaths);

            return Observable.just(true);

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        onResult,
                        e -> onResult.call(true)
                );
    }

    /**
     * Adds or strips the secret suffix, for example "a.mp4" becoming "a.mp4.msplayer" and back.
     * Only successful renames go into the map passed to VideoMetadataStore. An exception on one
     * path sets the result to false but does not stop the other paths.
     */
    public static void toggleSecretMode(List<String> paths, Action1<Boolean> onResult, boolean isSecret) {
        Observable.defer(() -> {

            Map<String, String> filePaths = new HashMap<>();

            boolean result = true;
            for (String path : paths) {
                try {
                    // replace removes every occurrence of ".msplayer" in the path, not only the
                    // trailing one.
                    String newPath = isSecret ? path + "." + secretExtension : path.replace("." + secretExtension, "");
                    if (isOnRemovableStorage(path)) {
                        // ExternalSdCard
                        DocumentFile docFile = FileHelper.findDocumentFile(path);

                        // Rename
                        String[] pathParts = newPath.split("/");
                        // DocumentFile and DocumentsContract renames take only a display name, so
                        // only the last segment is passed.
                        String newName = pathParts[pathParts.length - 1];

                        if (docFile != null) {
                            boolean renameTo = false;

                            // Each of up to 5 attempts tries DocumentFile.renameTo and then falls
                            // back to DocumentsContract.renameDocument. The loop stops at the
                            // first success.
                            for (int i = 0; i < 5; i++) {
                                renameTo = docFile.renameTo(newName);
                                if (renameTo == false) {
                                    try {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            Uri uri = DocumentsContract.renameDocument(MyApplication.getInstance().getContentResolver(),
                                                    docFile.getUri(), newName);

                                            renameTo = uri != null;
                                        }
                                    } catch (FileNotFoundException ex) {
                                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                        crashlytics.log("E/FileExplorerHelper: changeSecretMode");
                                        crashlytics.recordException(ex);
                                    }
                                }
                                if (renameTo) {
                                    break;
                                }
                            } // end for

                            if (renameTo)
                                filePaths.put(path, newPath);
                        }

                    } else {
                        // InternalSdcard
                        if (FileHelper.renameFile(path, newPath)) {
                            // Records the mapping only when File.renameTo reports success, so the
                            // store never points at a name that does not exist on disk.
                            filePaths.put(path, newPath);
                        }
                    }
                } catch (Exception ignored) {
                    result = false;
                }
            }

            // realm
            VideoMetadataStore.renameFiles(filePaths);

            return Observable.just(result);

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        onResult,
                        e -> onResult.call(false)
                );
    }

    /**
     * Adds a localized "internal memory" or "external memory" label when the video sits directly
     * in a storage root. Both paths are normalized to end in "/", and removableStoragePath already
     * ends in "/", so plain equality works.
     */
    public static String getDisplayDirName(VideoMetadata video) {
        String rootPath = Environment.getExternalStorageDirectory().getPath();   // /storage/emulated/0
        String dirPath = video.realmGet$_dirPath();   // /storage/emulated/0/~~

        if (!rootPath.endsWith("/")) {
            rootPath += "/";
        }
        if (!dirPath.endsWith("/")) {
            dirPath += "/";
        }

        String displayDirName = video.realmGet$_displayDirName();

        if (dirPath.equalsIgnoreCase(rootPath)) {
            displayDirName = String.format("%s (%s)",
                    video.realmGet$_displayDirName(),
                    MyApplication.getInstance().getResources().getString(R.string.internal_memory));
        } else if (dirPath.equalsIgnoreCase(removableStoragePath)) {
            displayDirName = String.format("%s (%s)",
                    video.realmGet$_displayDirName(),
                    MyApplication.getInstance().getResources().getString(R.string.external_memory));
        }
        return displayDirName;
    }

    /**
     * The chosen tree comes back through the activity's result with request code 44.
     */
    public static void showDocumentTreeDialog(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        TextView textView = (TextView) inflater.inflate(R.layout.layout_dialog_title, null);
        textView.setText(activity.getString(R.string.dialog_title_document));

        new AlertDialog.Builder(activity)
                .setCustomTitle(textView)
                .setView(inflater.inflate(R.layout.layout_dialog_document, null))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    activity.startActivityForResult(intent, 44);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Hidden dot-files and zero-length files are rejected along with missing or unreadable ones.
     */
    public static boolean isReadableMediaFile(File file) {
        return file != null
                && file.exists()
                && file.canRead()
                && file.length() > 0
                && !file.getName().startsWith(".");
    }

    /**
     * Builds the chooser list in this order: a parent entry (flag true) unless f is a storage
     * root, then subdirectories, then files whose extension is listed. Extension matching is
     * case-sensitive. When listFiles returns null, the event is logged and only the parent entry
     * is returned.
     */
    public static List<FileChooserModel> listDirectoryEntries(File f, List<String> extensions) {
        List<FileChooserModel> fileList = new ArrayList<>();

        String directoryPath = f.getPath();
        if (!directoryPath.endsWith("/")) {
            directoryPath += "/";
        }

        String rootPath = Environment.getExternalStorageDirectory().getPath();
        if (!rootPath.endsWith("/")) {
            rootPath += "/";
        }

        if (!directoryPath.equalsIgnoreCase(rootPath)
                && !directoryPath.equalsIgnoreCase(removableStoragePath)) {
            fileList.add(new FileChooserModel(f, true));
        }

        File[] filteredFiles = f.listFiles();

        if (filteredFiles != null) {
            for (File file : filteredFiles) {
                if (file.isDirectory()) {
                    fileList.add(new FileChooserModel(file, false));
                }
            }

            for (File file : filteredFiles) {
                if (file.isFile()) {
                    String fileName = file.getName();
                    String ext = MediaExtensions.getFileExtension(fileName);
                    if (extensions.contains(ext)) {
                        fileList.add(new FileChooserModel(file, false));
                    }
                }
            }
        } else {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/FindCodec: getFileList");
            crashlytics.recordException(new RuntimeException("getFileList : " + f.toString()));
        }

        return fileList;
    }

    /**
     * Deletes and recreates the target before copying. Success is judged only by the target
     * existing and being non-empty afterwards.
     */
    public static boolean copyFfmpegLibrary(String inputPath) {

        File fInput = new File(inputPath);

        File fNew = null;
        if (fInput.getName().contains("64bit")) {
            fNew = new File(MyApplication.getInstance().getFilesDir(), "/libffmpeg-armebi-x64.so");
        } else {
            fNew = new File(MyApplication.getInstance().getFilesDir(), "/libffmpeg-armebi-x86.so");
        }

        try {
            fNew.delete();
            fNew.createNewFile();

            try (InputStream in = new FileInputStream(fInput); OutputStream out = new FileOutputStream(fNew)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }


        } catch (IOException e) {
            Logger.logException(e);
        }

        return fNew.exists() && fNew.length() > 0;
    }

    /**
     * Checks only READ_EXTERNAL_STORAGE.
     */
    public static boolean hasReadStoragePermission() {
        return ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

}
