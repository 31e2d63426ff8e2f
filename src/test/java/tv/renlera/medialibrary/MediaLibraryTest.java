/*
 * Makes one small Matroska clip with the ffmpeg program before any test runs. Each test then opens
 * the clip through a native wrapper (FFMediaInfo, FFAudioCodec, FFVideoCodec, FFPicture or
 * FFSubtitleCodec) and checks what it reports. The native libraries are loaded, and
 * FFMediaCodec.initFFmpeg called, once in the class setup ahead of every test. The codec tests
 * call start before dequeueing and destroy at the end, and the last test checks what each wrapper
 * returns for a path that does not exist.
 */
package tv.renlera.medialibrary;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.renlera.fxconverter.TestSupport;

/** The native media library on a 3 s clip: 320x240 at 25 fps, a mono 44.1 kHz tone, two subtitle cues. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaLibraryTest {
    /**
     * A class rule, so the folder and the clip made once in makeClip last until every test has
     * run.
     */
    @ClassRule public static TemporaryFolder dir = new TemporaryFolder();
    private static String clip;

    @BeforeClass
    public static void makeClip() throws Exception {
        // These loads and initFFmpeg come before any native call in the tests.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("ffmpegjni");
        FFMediaCodec.initFFmpeg();

        File srt = dir.newFile("cues.srt");
        Files.write(srt.toPath(), ("1\n00:00:00,500 --> 00:00:01,500\nHello\n\n"
                + "2\n00:00:02,000 --> 00:00:02,800\nSecond line\n").getBytes("UTF-8"));
        clip = new File(dir.getRoot(), "clip.mkv").getPath();
        // testsrc gives 3 s of 320x240 video at 25 fps, which is 75 frames; sine gives a 440 Hz
        // mono tone at 44100 Hz by default; the three -map options keep video, audio and the SRT
        // cues as MPEG-4, FLAC and SRT, with the subtitle stream tagged eng.
        TestSupport.run("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=duration=3:size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-i", srt.getPath(),
                "-map", "0", "-map", "1", "-map", "2", "-c:v", "mpeg4", "-c:a", "flac", "-c:s", "srt",
                "-metadata:s:s:0", "language=eng", clip);
    }

    @Test
    public void mediaInfoReportsDurationSizeFrameRateAndChannels() {
        FFMediaInfo info = new FFMediaInfo(clip);
        // Duration is in microseconds: 3 s, give or take 0.1 s.
        assertEquals(3_000_000, info.getDurationUs(), 100_000);
        assertEquals(320, info.getFrameWidth(), 0);
        assertEquals(240, info.getFrameHeight(), 0);
        assertEquals(25.0, info.getFrameRate(), 0.01);
        assertEquals(1, info.getChannelCount());
        assertEquals(44100, info.getSampleRate());
        assertEquals("flac", info.getAudioCodecName());
        assertEquals(1, info.getCountOfSubtitleTrack());
    }

    @Test
    public void audioCodecGivesSamplesWhosePtsAdvancesAndSeeks() {
        FFAudioCodec codec = new FFAudioCodec(clip);
        assertTrue(codec.isAvailableAudioCodec());
        assertEquals(1, codec.getAudioStreamIndexCount());
        codec.start();

        // a buffer too small gets the needed count, and the frame stays for the next call
        int needed = codec.nativeGetAudioBuffer(codec.getPtr(), ByteBuffer.allocateDirect(2), 1);
        assertEquals(needed, codec.dequeueAudioBuffer().length);
        long firstPts = codec.getAudioFramePtsMs();
        assertTrue(codec.dequeueAudioBuffer().length > 0);
        assertTrue(codec.getAudioFramePtsMs() > firstPts);

        // The expected 2050 ± 55 allows 1995 to 2105 ms, about one frame past 2 s.
        codec.seekToTimeSec(2);
        assertNotNull(codec.dequeueAudioBuffer());
        // the first whole frame from 2 s on; a FLAC frame lasts about 105 ms
        assertEquals(2050, codec.getAudioFramePtsMs(), 55);
        codec.destroy();
    }

    @Test
    public void videoCodecDequeuesRisingFramesToTheViewAndSeeks() {
        // Robolectric supplies the Application context that the view needs.
        FFSurfaceView view = new FFSurfaceView(RuntimeEnvironment.getApplication());
        FFVideoCodec codec = new FFVideoCodec(clip, view);
        assertTrue(codec.isAvailableVideoCodec());
        codec.start();

        assertTrue(codec.dequeueOutputBuffer() >= 0);
        long firstPts = codec.getVideoFramePtsMs();
        assertTrue(codec.dequeueOutputBuffer() >= 0);
        // At 25 fps, frames are 1000 / 25 = 40 ms apart.
        assertEquals(firstPts + 40, codec.getVideoFramePtsMs());
        codec.renderOutputBuffer(true, FFSurfaceView.RenderMode.MIRROR_H);
        // The view's frame buffer holds 1.5 bytes a pixel: 320 * 240 * 3 / 2 = 115200.
        assertEquals(320 * 240 * 3 / 2, view.frame.capacity());

        codec.seekToTimeSec(2);
        assertTrue(codec.dequeueOutputBuffer() >= 0);
        assertEquals(2000, codec.getVideoFramePtsMs());
        // The seek lands on the frame at exactly 2000 ms, counted as the first; frames from 2.00 s
        // to 2.96 s make 25, after which dequeue turns negative and isEOF holds.
        int frames = 1;
        while (codec.dequeueOutputBuffer() >= 0) frames++;
        assertEquals(25, frames);
        assertTrue(codec.isEOF());
        codec.destroy();
    }

    @Test
    public void pictureGivesBitmapOfAskedSizeAlsoPastTheEnd() {
        Bitmap bitmap = new FFPicture(clip).genThumbnailAtSeconds(160, 90, 1);
        assertEquals(160, bitmap.getWidth());
        assertEquals(90, bitmap.getHeight());
        // >>> 24 takes the alpha byte of the ARGB pixel, so the centre pixel must be opaque.
        assertEquals(0xff, bitmap.getPixel(80, 45) >>> 24);
        // ThumbnailCache asks for 10 s at least
        assertNotNull(new FFPicture(clip).genThumbnailAtSeconds(160, 90, 10));
    }

    @Test
    public void subtitleCodecReadsTheEmbeddedCues() {
        FFSubtitleCodec codec = new FFSubtitleCodec(clip, 0);
        assertEquals(1, codec.getSubtitleStreamIndexCount());
        assertEquals("eng", codec.getLanguageTagOfSubtitleTrack(0));
        codec.start();

        // The front PTS is the next cue's start, 500 and then 2000 ms, and -1 once no cue is left;
        // seeking back to 0 brings the first cue back.
        assertEquals(500, codec.getPtsMsForSubtitleBufferFront());
        assertEquals("Hello", codec.dequeueSubtitleFrameText());
        assertEquals(2000, codec.getPtsMsForSubtitleBufferFront());
        assertEquals("Second line", codec.dequeueSubtitleFrameText());
        assertEquals(-1, codec.getPtsMsForSubtitleBufferFront());

        codec.seekToTimeSec(0);
        assertEquals("Hello", codec.dequeueSubtitleFrameText());
        codec.destroy();
    }

    @Test
    public void missingFileFailsAsTheCallersExpect() {
        // None of these calls may throw: the expected failures are a zero duration, no available
        // codec, null buffers and bitmaps, and no subtitle tracks.
        String missing = new File(dir.getRoot(), "missing.mp4").getPath();
        FFAudioCodec audio = new FFAudioCodec(missing);
        assertEquals(0, audio.getDurationUs());
        assertFalse(audio.isAvailableAudioCodec());
        assertNull(audio.dequeueAudioBuffer());
        assertFalse(new FFVideoCodec(missing, null).isAvailableVideoCodec());
        assertEquals(0, new FFSubtitleCodec(missing).getSubtitleStreamIndexCount());
        assertEquals(0, new FFMediaInfo(missing).getDurationUs());
        assertNull(new FFPicture(missing).genThumbnailAtSeconds(160, 90, 1));
    }
}
