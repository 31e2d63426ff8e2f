/*
 * Searches external storage for the codec zip named by `FileHelper.getFfmpegCombZipName()` and
 * tries to extract its libraries. It emits a single `Boolean` telling whether extraction
 * succeeded. A fast pass checks only the top-level files of the Downloads folder, the storage root
 * and the removable storage. Only if that fails does it walk the primary storage and then the
 * removable storage recursively. Unsubscribing sets a flag that the search methods check on entry,
 * so a walk in progress stops at the next directory it enters.
 */
package tv.renlera.fxconverter.scan.source;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.util.FileHelper;

public class CodecScanSource implements Observable.OnSubscribe<Boolean> {
    /**
     * Written by the unsubscribe hook and read by the search methods, which are called on the
     * subscribing thread.
     */
    private boolean cancelled = false;

    @Override
    public void call(Subscriber<? super Boolean> subscriber) {
        // Registered so that unsubscribing from the subscriber flips `cancelled`.
        subscriber.add(new Subscription() {
            @Override
            public void unsubscribe() {
                cancelled = true;
            }

            @Override
            public boolean isUnsubscribed() {
                return false;
            }
        });

        Logger.logVerboseDefault("ScanCodecSubscribe call ~!");

        try {
            // Each directory is passed only if it exists and is a directory; otherwise null is
            // passed, which `findCodecInPaths` skips.
            File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File sdCard = Environment.getExternalStorageDirectory();

            String externalCodecPath = findCodecInPaths(
                    (download != null && download.isDirectory() && download.exists()) ? download.getPath() : null,
                    (sdCard != null && sdCard.isDirectory() && sdCard.exists()) ? sdCard.getPath() : null,
                    FileHelper.getRemovableStoragePath()
            );
            // fast root의 download 경로에서 찾을 수 없다면 전체 파일에서 찾기
            if (externalCodecPath == null) {
                // Full recursive walk, used only when no top-level copy was found. For example, a
                // zip at `Movies/tools/` under the storage root is found only here.
                externalCodecPath = findCodecFile(Environment.getExternalStorageDirectory());
            }
            if (externalCodecPath == null && FileHelper.getRemovableStoragePath() != null) {
                externalCodecPath = findCodecFile(new File(FileHelper.getRemovableStoragePath()));
            }

            if (externalCodecPath != null) {
                Logger.logDebugDefault("external codec path = " + externalCodecPath);

                // 발견된 파일이 zip 인 경우만 사용 가능
                if (externalCodecPath.toLowerCase().endsWith("zip")) {
                    // True is emitted only when a zip was found and extraction reported success. A
                    // non-zip match emits false.
                    if (FileHelper.extractLibraries(externalCodecPath)) {
                        subscriber.onNext(true);
                    } else {
                        subscriber.onNext(false);
                    }
                } else {
                    subscriber.onNext(false);
                }
            } else {
                subscriber.onNext(false); // nothing found
            }

            subscriber.onCompleted();
        } catch (Exception e) {
            // Any exception, including one from extraction, goes to `onError` instead of emitting
            // false.
            subscriber.onError(e);
        }
    }

    /**
     * Depth-first search that returns the path of the first file whose name matches the codec zip
     * name, ignoring case. Directories are searched in the order returned by `listFiles`. Once
     * `cancelled` is set, every further call returns null at once, so the walk unwinds as "not
     * found".
     */
    private String findCodecFile(File root) {
        if (cancelled) {
            Logger.logWarningDefault("Canceled!!");
            return null;
        }

        File[] fileList = root.listFiles();
        String codecString = FileHelper.getFfmpegCombZipName();
        // `listFiles` returns null for unreadable paths or non-directories, which ends this
        // branch.
        if (fileList == null) {
            return null;
        }
        for (File f : fileList) {
            if (f.isDirectory()) {
                String codecPath = findCodecFile(f);
                if (codecPath != null) {
                    return codecPath;
                }
            } else {
                if (codecString.equalsIgnoreCase(f.getName())) {
                    return f.getPath();
                }
            }
        }
        return null;
    }

    /**
     * Looks only at direct child files of each path, without recursion. Candidates keep the
     * argument order, so if both Downloads and the storage root hold the zip, the Downloads copy
     * is returned.
     */
    private String findCodecInPaths(String ... paths) {
        if (cancelled) {
            Logger.logWarningDefault("Canceled!!");
            return null;
        }

        List<File> fileList = new ArrayList<File>();
        for (String path : paths) {
            // Null or empty entries stand for storage that was missing or unavailable.
            if (path == null || path.length() <= 0) {
                continue;
            }

            File dir = new File(path);
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (!file.isDirectory()) {
                        fileList.add(file);
                    }
                }
            }
        }

        String codecString = FileHelper.getFfmpegCombZipName();
        for (File f : fileList) {
            if (codecString.equalsIgnoreCase(f.getName())) {
                return f.getPath();
            }
        }

        return null;
    }
}
