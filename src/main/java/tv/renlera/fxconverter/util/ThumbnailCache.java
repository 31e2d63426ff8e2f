/*
 * Produces thumbnail image files for videos and delivers their paths to callers. observeThumbnail
 * keeps one BehaviorSubject per video path. The first request queues a job on a single-thread
 * executor; it reuses a cached PNG named from a path hash and frame, or extracts a frame with
 * MediaMetadataRetriever (absolute paths) or FFPicture, scales it and writes it. Subscribers
 * receive the (video path, file path) pair on the main thread. removeThumbnails and clearCache
 * delete files and complete subjects; release stops the executor and retriever, and the next
 * getInstance builds a new executor.
 */
package tv.renlera.fxconverter.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Pair;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

import tv.renlera.fxconverter.MyApplication;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.medialibrary.FFPicture;

public class ThumbnailCache {

    /**
     * Created eagerly; getInstance is the accessor that also prepares the executor.
     */
    private static ThumbnailCache instance = new ThumbnailCache();

    /**
     * One thread, so extraction and removal jobs queued here run one at a time in submission
     * order.
     */
    private ExecutorService executor;
    // Concurrent, since the main thread, the executor and clearCache's io thread all use it.
    private Map<String, BehaviorSubject<Pair<String, String>>> subjects = new ConcurrentHashMap<>();
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    /**
     * Pixel sizes refreshed by each getInstance; thumbWidth also caps the longer side in the
     * scaling path for older APIs.
     */
    private int thumbWidth;
    private int thumbHeight;

    /**
     * Completes every pending subject so its subscribers finish, then empties the map. Synchronized
     * with observeThumbnail, so no subject is added between the two.
     */
    private synchronized void completeSubjects() {
        for (String thumbKey : subjects.keySet()) {
            BehaviorSubject<Pair<String, String>> behaviorSubject = this.subjects.get(thumbKey);
            if (behaviorSubject != null) {
                behaviorSubject.onCompleted();
            }
        }
        subjects.clear();
    }

    /**
     * Recreates the executor after release, and re-reads the thumbnail dimensions from resources on
     * every call.
     */
    public static ThumbnailCache getInstance() {
        if (instance.executor == null) {
            instance.executor = Executors.newFixedThreadPool(1);
        }
        instance.thumbWidth = MyApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.thumb_width);
        instance.thumbHeight = MyApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.thumb_height);

        return instance;
    }

    public void release() {
        // shutdownNow interrupts the running job and drops queued ones; their subjects are then
        // completed without a value.
        executor.shutdownNow();
        executor = null;
        completeSubjects();

        try {
            // The catch is needed because release() is declared to throw IOException.
            retriever.release();
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /**
     * Only looks: it returns null instead of generating when the file is absent or empty.
     */
    public File getCacheFile(String videoPath, long frame, boolean secretMedia) {
        File file = new File( StorageDirs.getMediaDir(secretMedia), buildFileName(videoPath, frame) );
        if ( file.exists() && (file.length() > 0) ) {
            return file;
        }
        return null;
    }

    private String buildFileName(String videoPath, long frame) {
        // A key of -812 with frame 30 gives "-812_30"; removeThumbnails matches the text before
        // the first underscore.
        return toCacheKey(videoPath) + "_" + frame;
    }

    public synchronized Subscription observeThumbnail(String videoPath, long frame, boolean secretMedia, final Action1<Pair<String, String>> completeAction) {
        // Keyed by video path only, so a later call for the same path joins the pending or last
        // result whatever frame or secret flag it passes.
        BehaviorSubject<Pair<String, String>> behaviorSubject = this.subjects.get(videoPath);
        if (behaviorSubject == null) {
            behaviorSubject = BehaviorSubject.create();

            // Registered before the job is queued, so the job's own lookup finds it.
            this.subjects.put(videoPath, behaviorSubject);

            // The null check covers release or clearCache having dropped the subject before this
            // job ran.
            Observable.defer(() -> {
                BehaviorSubject<Pair<String, String>> subject = subjects.get(videoPath);
                if (subject != null) {
                    // Calls getInstance, which also refreshes the thumbnail sizes before
                    // extraction.
                    subject.onNext(new Pair<>(videoPath, ThumbnailCache.getInstance().getThumbnailPath(videoPath, frame, secretMedia)));
                }
                return Observable.just(true);
            })
            .subscribeOn(Schedulers.from(executor))
            .subscribe((Boolean result) -> {}, Logger::logException);

        }

        // BehaviorSubject replays its last pair, so a subscriber arriving after extraction gets
        // the path at once; the caller owns the returned Subscription.
        return behaviorSubject.observeOn(AndroidSchedulers.mainThread())
            .subscribe(completeAction, Logger::logException);

    }

    public String getThumbnailPath(String videoPath, long frame, boolean secretMedia) {
        File thumbFile = new File(StorageDirs.getMediaDir(secretMedia), buildFileName(videoPath, frame));
        // An empty file counts as missing and is regenerated.
        if (!thumbFile.exists() || thumbFile.length() <= 0) {
            generateThumbnail(videoPath, frame, thumbFile);
        }

        // The path is returned whether or not generation produced a file.
        return thumbFile.getPath();
    }

    private String toCacheKey(String videoPath) {
        // Removes every occurrence of the secret extension and lowercases the path, so a path and
        // its secret-extension copy in any letter case share one key.
        videoPath = videoPath.replace("." + FileHelper.secretExtension, "");
        videoPath = videoPath.toLowerCase();
        // The hash may be negative, so keys such as "-812" occur.
        int hash = videoPath.hashCode();
        return String.valueOf(hash);
    }

    private void generateThumbnail(String videoPath, long frame, File thumbFile) {
        Bitmap bitmap = null;
        try {
            bitmap = extractFrame(videoPath, frame);
            if (bitmap != null) {
                // Recycled only after the PNG is written; an exception is logged and may leave no
                // file or an empty one.
                saveBitmap(bitmap, thumbFile);
                bitmap.recycle();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private Bitmap extractFrame(String videoPath, long frame) {
        // Only absolute paths try MediaMetadataRetriever; others go straight to FFPicture.
        boolean localFile = videoPath.startsWith("/");

        // frame is in seconds and raised to at least 10, so 0 takes the frame at 10 s. The file
        // name still uses the caller's frame, since this changes a local copy.
        if (frame < 10L)
            frame = 10L;

        Bitmap bitmap = null;

        if (localFile) {
            try {
                retriever.setDataSource(videoPath);

                // Microseconds are seconds × 1,000,000; on API 27 and up the retriever scales
                // within thumbWidth × thumbHeight itself.
                if (Build.VERSION.SDK_INT >= 27)
                    bitmap = retriever.getScaledFrameAtTime(frame * 1000 * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, thumbWidth, thumbHeight);
                else {
                    bitmap = retriever.getFrameAtTime(frame * 1000 * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                    // resizing
                    if (bitmap != null) {
                        try {
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            int resizedWidth = width;
                            int resizedHeight = height;
                            boolean resize = false;
                            float ratio = 1.0f;

                            // The longer side is scaled down to thumbWidth keeping the aspect
                            // ratio: 1920×1080 with thumbWidth 320 gives ratio 1/6 and 320×180.
                            // Frames already within thumbWidth stay as they are.
                            int videoSize = Math.max(width, height);
                            if (videoSize > thumbWidth) {
                                resize = true;
                                ratio = (float) thumbWidth / (float) videoSize;
                            }

                            if (resize) {
                                resizedWidth = Math.round(ratio * resizedWidth);
                                resizedHeight = Math.round(ratio * resizedHeight);
                                Bitmap source = bitmap;
                                // Filtering is off; the full-size source is recycled once the
                                // scaled copy exists.
                                bitmap = Bitmap.createScaledBitmap(source, resizedWidth, resizedHeight, false);
                                source.recycle();

                            }

                        } catch (Exception e) {
                            // keep the unscaled frame
                        }
                    }
                }
            } catch (Exception e) {
                // fall back to FFPicture below
            }
        }

        // Also reached when the retriever threw or returned no frame.
        if (bitmap == null) {
            try {
                bitmap = new FFPicture(videoPath).genThumbnailAtSeconds(thumbWidth, thumbHeight, frame);

            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return bitmap;
    }

    private void saveBitmap(Bitmap bitmap, File file) {

        if (file != null) {
            // Any old file is removed first; a failed createNewFile is only logged, since
            // FileOutputStream creates the file itself.
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                Logger.logException(e);
            }
        }

        OutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }
        }
    }

    public void removeThumbnail(final String videoPath, final boolean secretMedia) {
        List<String> videoPaths = new ArrayList<>();
        videoPaths.add(videoPath);
        removeThumbnails(videoPaths, secretMedia);
    }

    public void removeThumbnails(final List<String> videoPaths, final boolean secretMedia) {
        Observable.defer(() -> {
            for (String videoPath : videoPaths) {
                // Removing the subject lets a later request regenerate; completing it ends its
                // subscribers without a value.
                BehaviorSubject<Pair<String, String>> behaviorSubject = subjects.remove(videoPath);
                if (behaviorSubject != null) {
                    behaviorSubject.onCompleted();
                }

                File[] files = StorageDirs.getMediaDir(secretMedia).listFiles();
                for (File file : files) {
                    // Deletes every frame's file for this video: "-812_30" splits into "-812" and
                    // "30", and the first part is compared with the key.
                    String[] parts = file.getName().split("_");
                    if (parts[0].equals(toCacheKey(videoPath))) {
                        Logger.logWarningDefault("delete thumb file for : " + videoPath);
                        file.delete();
                    }
                }
            }

            return Observable.just(true);
        })
        .subscribeOn(Schedulers.from(executor))
        .subscribe((Boolean result) -> {}, Logger::logException);
    }

    public void clearCache(Action1<Boolean> completeAction) {
        Observable.defer(() -> {
            // Empties both the secret and the normal directory, then Glide's memory and disk
            // caches.
            File[] files = StorageDirs.getMediaDir(true).listFiles();
            for (File file : files) {
                file.delete();
            }

            File[] files2 = StorageDirs.getMediaDir(false).listFiles();
            for (File file : files2) {
                file.delete();
            }

            Glide.get(MyApplication.getInstance()).clearMemory();
            Glide.get(MyApplication.getInstance()).clearDiskCache();

            completeSubjects();

            return Observable.just(true);
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(
            completeAction,
            throwable -> {
                // Any exception during deletion or cache clearing is reported as false.
                completeAction.call(false);
            }
        );
    }

}
