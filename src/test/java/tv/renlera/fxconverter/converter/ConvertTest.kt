package tv.renlera.fxconverter.converter

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.activity.ConverterActivity
import tv.renlera.fxconverter.service.ConverterService
import tv.renlera.fxconverter.util.FileHelper

/**
 * A file from the Videos tab through the options screen, the progress screen and ConverterService
 * (Debian's ffmpeg), checked with ffprobe.
 */
@RunWith(RobolectricTestRunner::class)
class ConvertTest {
    private val app = RuntimeEnvironment.getApplication()
    private val movies = File(Environment.getExternalStorageDirectory(), "Movies")

    @Before
    fun grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        movies.mkdirs()
    }

    @Test
    fun videoToAnotherContainerSizeRateAndTrack() {
        val activity = openOptions(clip("clip.mp4", 4))
        pick(activity, R.id.containerFormatTextView, "MKV")
        pick(activity, R.id.videoCodecTextView, "H264")
        pick(activity, R.id.videoSizeTextView, "176x144")
        pick(activity, R.id.videoFrameRateTextView, "5 fps")
        pick(activity, R.id.audioStreamTextView, "[2] STEREO / 44100 HZ")
        pick(activity, R.id.audioVolumeTextView, "50%")
        drag(activity.findViewById(R.id.videoTrimmerView), 0f, 0.25f)

        val (_, dst) = convert(activity)
        waitForButton(activity, R.string.convert_completed)
        val probe = probe(dst)
        assertTrue(dst, dst.endsWith("/FXMedia/video/clip.mkv"))
        assertTrue(probe, probe.contains("format_name=matroska"))
        assertTrue(probe, probe.contains("codec_name=h264\ncodec_type=video\nwidth=176\nheight=144\navg_frame_rate=5/1"))
        assertEquals(probe, 1, Regex("codec_type=audio").findAll(probe).count())
        assertTrue(probe, probe.contains("codec_type=audio\nchannels=2"))
        assertEquals(3.0, duration(probe), 0.3)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(5001)
        assertEquals("tv.renlera.fxconverter.show_convert_output",
            shadowOf(notification.contentIntent).savedIntent.action)
    }

    @Test
    fun videoToAudioOnly() {
        val activity = openOptions(clip("clip.mp4", 4))
        activity.findViewById<View>(R.id.audioStreamRadioButton).performClick()
        idle()
        drag(activity.findViewById(R.id.videoTrimmerView), 0.99f, 0.5f)

        val (_, dst) = convert(activity)
        waitForButton(activity, R.string.convert_completed)
        val probe = probe(dst)
        assertTrue(dst, dst.endsWith("/FXMedia/audio/clip.mp3"))
        assertTrue(probe, probe.contains("codec_name=mp3\ncodec_type=audio"))
        assertFalse(probe, probe.contains("codec_type=video"))
        assertEquals(2.0, duration(probe), 0.3)
    }

    @Test
    fun stopCancelsAndLeavesNoPartialFile() {
        val activity = openOptions(clip("long.mp4", 30))
        pick(activity, R.id.containerFormatTextView, "WEBM")
        val (controller, dst) = convert(activity)
        waitForButton(activity, R.string.stop_convert)
        assertTrue(File(dst).exists())

        bottomButton(activity).performClick()
        idle()
        val progress = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        val confirm = progress.childFragmentManager.findFragmentByTag("dialog") as DialogFragment
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, ConverterService::class.java) }))
        (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(app).peekNextStartedService() != null }
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)

        waitFor { ConverterService.isCancelled }
        waitFor { activity.findViewById<View>(R.id.loadingProgressBar).visibility == View.GONE }
        assertFalse(File(dst).exists())
        assertEquals(app.getString(R.string.convert_stopped), bottomButton(activity).text.toString())
    }

    @Test
    fun unreadableFileFails() {
        val source = clip("clip.mp4", 2)
        val activity = openOptions(source)
        activity.findViewById<View>(R.id.audioStreamRadioButton).performClick()
        idle()
        source.writeText("not a video")

        val (_, dst) = convert(activity)
        waitForButton(activity, R.string.convert_stopped)
        assertTrue(ConverterService.isFailed)
        assertFalse(File(dst).exists())
        val alert = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(app.getString(R.string.convert_failed), shadowOf(alert).title)
    }

    @Test
    fun sourceWithCoverArtOpens() {
        val cover = File(movies, "cover.png")
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=red:size=64x64", "-frames:v", "1", "-y", cover.path)
        val source = clip("clip.mp4", 1)
        val withCover = File(movies, "song.mp4")
        run("ffmpeg", "-v", "error", "-i", source.path, "-i", cover.path, "-map", "0", "-map", "1", "-c", "copy",
            "-disposition:v:1", "attached_pic", "-y", withCover.path)
        // The picture's frame rate is 0/0.
        val activity = openOptions(withCover)
        assertEquals("MP4", activity.findViewById<TextView>(R.id.containerFormatTextView).text.toString())
    }

    private fun clip(name: String, seconds: Int): File {
        val file = File(movies, name)
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=$seconds:size=320x240:rate=25",
            "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", "-f", "lavfi", "-i", "sine=frequency=880:duration=$seconds",
            "-map", "0", "-map", "1", "-map", "2", "-ac:a:1", "2", "-c:v", "mpeg4", "-y", file.path)
        return file
    }

    /** As FileFragment's convert menu does. */
    private fun openOptions(file: File): FragmentActivity {
        val intent = Intent(app, ConverterActivity::class.java).setAction("tv.renlera.fxconverter.show_convert_option")
            .putExtra("videoMetadata", FileHelper.getVideoMetadata(file.path, 1))
        val activity = Robolectric.buildActivity(ConverterActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<TextView>(R.id.trimmerSelectedTimeTextView)?.text?.isNotEmpty() == true }
        idle()
        return activity
    }

    /** Opens a picker and chooses the entry with this label. */
    private fun pick(activity: FragmentActivity, id: Int, label: String) {
        activity.findViewById<View>(id).performClick()
        idle()
        val list: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(null, i, i.toLong())
        idle()
    }

    /** Drags a trimmer handle from one fraction of its width to another. */
    private fun drag(view: View, from: Float, to: Float) {
        for ((action, f) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, f * view.width, view.height / 2f, 0))
        }
        idle()
    }

    /** Presses Start and runs the service with the intent the progress screen sent. */
    private fun convert(activity: FragmentActivity): Pair<ServiceController<ConverterService>, String> {
        activity.findViewById<View>(R.id.startConvertButton).performClick()
        idle()
        val start = shadowOf(app).nextStartedService
        return Robolectric.buildService(ConverterService::class.java, start).create().startCommand(0, 1) to
            start.getStringExtra("filePathDst")!!
    }

    private fun bottomButton(activity: FragmentActivity) = activity.findViewById<Button>(R.id.bottomButton)

    /** The progress screen shows this run's state on its button. */
    private fun waitForButton(activity: FragmentActivity, text: Int) =
        waitFor { bottomButton(activity).text.toString() == app.getString(text) }

    private fun probe(path: String) = run("ffprobe", "-v", "error", "-show_entries",
        "stream=codec_name,codec_type,width,height,channels,avg_frame_rate:format=format_name,start_time,duration", "-of", "default=nw=1", path)

    /** The length of the media, from its start. */
    private fun duration(probe: String) = listOf("duration", "start_time")
        .map { Regex("(?m)^$it=(.*)$").findAll(probe).last().groupValues[1].toDouble() }.reduce { d, start -> d - start }

    private fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val out = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor())
        return out
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper, while the service and ffmpeg work, until done. */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 1500) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        assertTrue(done())
    }
}
