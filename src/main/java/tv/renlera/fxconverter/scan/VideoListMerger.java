/*
 * Merges the paths found by walking storage into the list of videos reported by the MediaStore,
 * then rewrites the local metadata store from the result. It is the combiner for
 * `VideoScanner.scanAllVideos`, receiving the file walk's pair of video paths and `.nomedia`
 * directories plus the MediaStore list.
 */
package tv.renlera.fxconverter.scan;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Func2;

import tv.renlera.fxconverter.database.VideoMetadataStore;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.model.VideoMetadata;
import tv.renlera.fxconverter.util.FileHelper;

/**
 * Stateless singleton, so one shared `INSTANCE` serves every zip.
 */
public final class VideoListMerger implements Func2<Pair<List<String>, List<String>>, List<VideoMetadata>, List<VideoMetadata>> {

    public static final VideoListMerger INSTANCE = new VideoListMerger();

    private VideoListMerger() { }

    @Override
    public List<VideoMetadata> call(Pair<List<String>, List<String>> pair, List<VideoMetadata> mediaStoreVideos) {
        List<String> fileVideos = pair.first;
        List<String> nomediaPaths = pair.second;

        for (String path : fileVideos) {
            VideoMetadata tempFile = new VideoMetadata();
            tempFile.realmSet$_fullPath(path);
            // The lookup uses a probe holding only the path, so whether a file counts as already
            // known depends on how `VideoMetadata` equality treats that path.
            if (mediaStoreVideos.contains(tempFile)) {
                continue;
            }

            // Passes a duration of 0 because no MediaStore row exists for this file; a null result
            // drops the path.
            VideoMetadata videoMetadata = FileHelper.getVideoMetadata(path, 0);
            if (videoMetadata == null) {
                continue;
            }

            Logger.logWarningDefault("missed file : " + path);
            mediaStoreVideos.add(videoMetadata);
        }

        // Store cleanup runs before the save: first stale and duplicate entries, then entries
        // under the `.nomedia` directories. The input list is then saved, mutated in place, and
        // returned.
        VideoMetadataStore.removeMissingFiles();
        VideoMetadataStore.removeDuplicates();
        VideoMetadataStore.removeDirectories(nomediaPaths);
        VideoMetadataStore.cleanAndSave((ArrayList<VideoMetadata>) mediaStoreVideos);

        return mediaStoreVideos;
    }
}
