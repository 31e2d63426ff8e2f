/*
 * Checks that a played position saved through VideoMetadataStore can be read back by path after
 * the store's initRealm runs again, as it does when the app starts.
 */
package tv.renlera.fxconverter.database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import io.realm.Realm;
import tv.renlera.fxconverter.model.VideoMetadata;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VideoMetadataStoreTest {
    /** The played position saved for a video is read back after the app starts again (initRealm anew). */
    @Test
    public void savedRecordsOutliveARestart() {
        VideoMetadata metadata = new VideoMetadata();
        metadata.realmSet$_fullPath("/storage/Movies/a.mp4");
        metadata.realmSet$_dirPath("/storage/Movies/");
        metadata.realmSet$_fromLocal(false);
        // The single record is passed in a mutable ArrayList.
        VideoMetadataStore.cleanAndSave(new ArrayList<>(Collections.singletonList(metadata)));
        // 45 s played of 120 s.
        VideoMetadataStore.setPlayedPosition(metadata, 45, 120);

        // A second initRealm stands for the app starting again.
        VideoMetadataStore.initRealm(RuntimeEnvironment.getApplication());
        Realm realm = VideoMetadataStore.getRealm();
        VideoMetadata stored = VideoMetadataStore.findByPath(realm, "/storage/Movies/a.mp4");
        assertEquals(45, stored.realmGet$_playedTimeSec());
        // 45 * 100 / 120 is 37.5, and the stored percent is expected as 37.
        assertEquals(37, stored.realmGet$_playedPercent());
        // Closes the Realm instance taken above.
        realm.close();
    }
}
