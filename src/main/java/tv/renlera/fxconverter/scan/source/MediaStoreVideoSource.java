/*
 * Queries the MediaStore for external videos, newest `DATE_TAKEN` first. It builds a
 * `VideoMetadata` for each row whose file is readable, skipping rows that fail, duplicate an
 * earlier entry, or have a display name starting with a dot. The list is emitted once unless the
 * subscription was cancelled, and `onCompleted` follows in both cases. Unsubscribing sets a flag
 * that stops the cursor loop after the current row.
 */
package tv.renlera.fxconverter.scan.source;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import tv.renlera.fxconverter.MyApplication;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.model.VideoMetadata;
import tv.renlera.fxconverter.util.FileHelper;

public class MediaStoreVideoSource implements Observable.OnSubscribe<List<VideoMetadata>> {
    /**
     * Set by the unsubscribe hook and read in the cursor loop.
     */
    private boolean cancelled = false;

    @Override
    public void call(Subscriber<? super List<VideoMetadata>> subscriber) {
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

        Logger.logVerboseDefault("MediastoreSubcribe call ~!");

        try {
            List<VideoMetadata> list = new ArrayList<>();

            // The list keeps this order because rows are appended as read.
            String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC";

            ContentResolver resolver = MyApplication.getInstance().getContentResolver();
            // A null projection returns all columns; the two that are used are looked up by name
            // below.
            Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, sortOrder);
            if (cursor != null) {
                while (!cancelled && !cursor.isClosed() && cursor.moveToNext()) {
                    // A failure on one row is logged and skipped, so one bad entry does not abort
                    // the scan.
                    try {
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                        File file = new File(path);
                        if (!FileHelper.isReadableMediaFile(file)) {
                            Logger.logWarningDefault("not exist or hidden file : " + path);
                            continue;
                        }

                        // Unlike the file-walk path, this passes the MediaStore's own duration to
                        // `getVideoMetadata`.
                        long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                        VideoMetadata video = FileHelper.getVideoMetadata(path, duration);
                        if (video == null) {
                            continue;
                        }
                        // Deduplicates with `VideoMetadata` equality before the dot-name check.
                        if (list.contains(video)) {
                            continue;
                        }

                        // 마지막으로 한번 더 .으로 시작하는 파일은 제외 시킨다.
                        if (video.realmGet$_displayFileName().startsWith(".")) {
                            continue;
                        }

                        list.add(video);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }

                cursor.close();
            }

            // When cancelled, partial results are dropped but the stream still completes.
            if (!cancelled && !subscriber.isUnsubscribed()) {
                subscriber.onNext(list);
            }
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }


}
