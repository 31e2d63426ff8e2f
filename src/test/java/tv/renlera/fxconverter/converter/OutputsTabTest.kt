package tv.renlera.fxconverter.converter

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.renlera.fxconverter.HomeActivity
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.activity.ConverterActivity

/**
 * The Outputs tab, opened as a finished conversion opens it: newest first, share, delete.
 */
@RunWith(RobolectricTestRunner::class)
class OutputsTabTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun listsNewestFirstSharesAndDeletes() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val dir = File(Environment.getExternalStorageDirectory(), "FXMedia/video").apply { mkdirs() }
        val old = File(dir, "old.mp4")
        val new = File(dir, "new.mp4")
        val ffmpeg = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10",
            "-y", old.path).inheritIO().start()
        assertEquals(0, ffmpeg.waitFor())
        old.copyTo(new)
        old.setLastModified(new.lastModified() - 60_000)

        val converter = Robolectric.buildActivity(ConverterActivity::class.java,
            Intent("tv.renlera.fxconverter.show_convert_output").putExtra("filePathDst", new.path)).setup().get()
        assertTrue(converter.isFinishing)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(converter).nextStartedActivity).setup().get()
        val list = { activity.window.decorView.findViewWithTag<RecyclerView>("VIDEO") }
        waitFor { names(list()) == listOf("new.mp4", "old.mp4") }

        chooseMenu(list().getChildAt(0), app.getString(R.string.menu_share))
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("tv.renlera.fxconverter.provider", shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)

        chooseMenu(list().getChildAt(0), app.getString(R.string.menu_delete))
        assertFalse(new.exists())
        waitFor { names(list()) == listOf("old.mp4") }
    }

    private fun names(list: RecyclerView?) = (0 until (list?.childCount ?: 0)).map {
        list!!.getChildAt(it).findViewById<TextView>(R.id.fileNameTextView).text.toString()
    }

    /** Opens the row's context menu and picks the item with this title. */
    private fun chooseMenu(row: View, title: String) {
        assertTrue(row.showContextMenu())
        val menu = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView
        val i = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).title == title }
        menu.performItemClick(null, i, i.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 500) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        assertTrue(done())
    }
}
