/*
 * Walks the primary and removable external storage for video files by extension, without using the
 * MediaStore. It emits one pair: readable video paths, and `.nomedia` directories that still have
 * entries in the local store. A directory containing a `.nomedia` file is not descended into.
 * Unsubscribing sets a flag that `collectFiles` checks on each call, which ends the walk early. In
 * that case the lists gathered so far are still emitted if the flag was set after the initial
 * check.
 */
package tv.renlera.fxconverter.scan.source;

import android.os.Environment;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import tv.renlera.fxconverter.database.VideoMetadataStore;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.util.FileHelper;
import tv.renlera.fxconverter.util.MediaExtensions;

public class FileSearchSource implements Observable.OnSubscribe<Pair<List<String>, List<String>>> {
    /**
     * Compared against lowercased file names, so any capitalization of the marker matches.
     */
    private static String NOMEDIA_FILE = ".nomedia";
    private boolean cancelled = false;

    @Override
    public void call(Subscriber<? super Pair<List<String>, List<String>>> subscriber) {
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

        Logger.logVerboseDefault("SearchFileSubscribe call ~!");

        try {

            // If cancelled before starting, it completes without emitting. A zip waiting on this
            // source then produces nothing.
            if (!cancelled && !subscriber.isUnsubscribed()) {
                List<String> videoList = new ArrayList<>();
                List<String> nomediaList = new ArrayList<>();

                // Extensions found on disk are lowercased before the lookup in this list.
                List<String> videoExtensionList = MediaExtensions.getVideoExtensionList();

                // collect files from internal
                collectFiles(videoList, nomediaList, new File(Environment.getExternalStorageDirectory().getPath()), videoExtensionList);

                // collect files from removable sdcard
                if (FileHelper.getRemovableStoragePath() != null) {
                    collectFiles(videoList, nomediaList, new File(FileHelper.getRemovableStoragePath()), videoExtensionList);
                }

                // The pair holds the video paths first and the `.nomedia` directories second,
                // which is the order `VideoListMerger` reads.
                subscriber.onNext(new Pair<>(videoList, nomediaList));
            }
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

    /**
     * Recursive depth-first walk that appends to the two output lists. Only subdirectories are
     * checked for a `.nomedia` marker, so a marker directly inside `root` does not stop the walk.
     */
    private void collectFiles(List<String> outVideoList, List<String> outNomediaList, File root, List<String> videoExtensionList) {
        if (cancelled) {
            return;
        }

        File[] fileList = root.listFiles();
        if (fileList == null) {
            return;
        }

        for (File f : fileList) {
            if (f.isDirectory()) {
                boolean nomedia = false;
                File[] nomediaFiles = f.listFiles();
                if (nomediaFiles != null) {
                    for (File nf : nomediaFiles) {
                        if (nf == null) continue;

                        String name = nf.getName().toLowerCase();
                        if (name.equals(NOMEDIA_FILE)) {
                            nomedia = true;

                            // 정의된 파일 인식 디렉토리에 저장되어 있다면, 해당 디렉토리를 지우도록 한다.
                            if (VideoMetadataStore.countLocalInDir(f.getPath()) > 0) {
                                outNomediaList.add(f.getPath());
                            }

                            break;
                        }
                    }
                }
                if (!nomedia) {
                    collectFiles(outVideoList, outNomediaList, f, videoExtensionList);
                }
            } else {
                // Extension lookup ignores case, so for example `clip.MP4` is checked as `mp4`.
                String ext = MediaExtensions.getFileExtension(f.getName());
                if (videoExtensionList.contains(ext.toLowerCase())) {
                    String filePath = f.getPath();
                    // The linear `contains` check keeps a path from being added twice if the
                    // removable root overlaps the primary storage.
                    if (!outVideoList.contains(filePath) && FileHelper.isReadableMediaFile(f)) {
                        outVideoList.add(filePath);
                    }
                }
            }
        }
    }
}
