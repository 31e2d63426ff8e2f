/*
 * Builds the RxJava pipelines that refresh the video library. `scanAllVideos` zips a full storage
 * walk with a MediaStore query, both running on the io scheduler. `VideoListMerger` combines their
 * results and saves them. `scanVideos` is a lighter path that uses only the MediaStore. It cleans
 * and saves on the io thread, then reports completion on the main thread.
 */
package tv.renlera.fxconverter.scan;

import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import tv.renlera.fxconverter.database.VideoMetadataStore;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.model.VideoMetadata;
import tv.renlera.fxconverter.scan.source.FileSearchSource;
import tv.renlera.fxconverter.scan.source.MediaStoreVideoSource;
import tv.renlera.fxconverter.util.FileHelper;

public class VideoScanner {

    private static Observable<List<VideoMetadata>> queryMediaStore() {
        return Observable.create(new MediaStoreVideoSource())
                .subscribeOn(Schedulers.io());
    }

    private static Observable<Pair<List<String>, List<String>>> searchFiles() {
        return Observable.create(new FileSearchSource())
                .subscribeOn(Schedulers.io());
    }

    /**
     * Zip waits for one emission from each source before calling the merger. If either source
     * completes without emitting, nothing is merged or saved.
     */
    public static Observable<List<VideoMetadata>> scanAllVideos() {
        return Observable.zip(searchFiles(), queryMediaStore(), VideoListMerger.INSTANCE);
    }

    /**
     * Skips the file walk, so unindexed files and `.nomedia` removal are not handled here. The
     * returned `Subscription` lets the caller cancel the query.
     */
    public static Subscription scanVideos(Runnable completeFunction) {
        return queryMediaStore()
                .doOnNext(videos -> {
                    VideoMetadataStore.removeMissingFiles();
                    VideoMetadataStore.removeDuplicates();
                    VideoMetadataStore.cleanAndSave((ArrayList<VideoMetadata>) videos);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(videos -> {
                    // The callback also runs on error, so callers get a completion signal either
                    // way.
                    completeFunction.run();
                },  exception -> {
                    completeFunction.run();

                    Logger.logException(exception);
                    // Without read storage permission, a failure is only logged locally and is not
                    // sent to Crashlytics.
                    if(!FileHelper.hasReadStoragePermission()) {
                        return;
                    }
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("E/MediaStoreVideo: ERROR");
                    crashlytics.recordException(exception);
                });
    }
}
