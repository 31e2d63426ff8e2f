/*
 * Static helpers for the output screens: unit conversion, fixed storage folders for converted
 * video and audio, and folder scans for files whose extension is in the format tables. They also
 * keep a per-version conversion counter in Prefs and parse or format sizes and durations. All
 * members live in the companion object, so they are called on MediaUtils without an instance. The
 * listing helpers lowercase each extension before the private table lookups. parseSize reads the
 * "WIDTHxHEIGHT" text that MediaFileInfo builds.
 */
package tv.renlera.fxconverter.fragment.output

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.util.Size
import tv.renlera.fxconverter.MyApplication
import tv.renlera.fxconverter.Prefs
import tv.renlera.fxconverter.log.Logger
import java.io.File
import java.io.IOException
import java.util.Locale

class MediaUtils {

    companion object MediaHelper {

        // 기타
        fun dpToPx(context: Context, dp: Float): Float {
            // Multiplies by the display density, e.g. 16 dp at density 2.0 gives 32 px; the result
            // is a Float and is not rounded.
            return dp * context.resources.displayMetrics.density
        }

        // 주어진 "video" lowercased extension가 지원 목록에 존재하는지 확인한다.
        private fun isVideoExtension(ext: String): Boolean {
            // The lookup is an exact match, so callers must pass the extension lowercased and
            // without the dot, as File.extension gives it.
            return FormatTables.getVideoExtensions().contains(ext)
        }

        // 주어진 "audio" lowercased extension가 지원 목록에 존재하는지 확인한다.
        private fun isAudioExtension(ext: String): Boolean {
            return FormatTables.getAudioExtensions().contains(ext)
        }

        fun getVideoDirectory(): String {
            // Built from the external storage root; the folder is not created here,
            // createDirectory does that.
            return "${Environment.getExternalStorageDirectory().absolutePath}/FXMedia/video"
        }

        // "버전/횟수" 형식으로 변환 횟수를 저장한다. 버전이 바뀌면 1부터 다시 센다.
        fun incrementConvertingCount() {
            val app = MyApplication.getInstance()
            val versionName = app.getVersionName()
            val showMovieCount = Prefs.getString(Prefs.showMovieCount, null)

            // Example: a saved "A/4" with current version A becomes "A/5", while a saved value
            // from any other version restarts at "A/1", and with nothing saved "A/1" is written.
            if (showMovieCount != null) {
                val savedVersion = showMovieCount.split("/").first()
                val savedCount = showMovieCount.split("/").last()

                val currentVersion = versionName
                // When the versions match, the text after the last slash must be an integer,
                // otherwise toInt throws and nothing is saved.
                val currentCount = if (savedVersion == currentVersion) {
                    (savedCount.toInt() + 1).toString()
                } else {
                    "1"
                }

                Prefs.putString(Prefs.showMovieCount, "$currentVersion/$currentCount")

            } else {
                Prefs.putString(Prefs.showMovieCount, "$versionName/1")
            }

            Logger.logDebugDefault("🤡 increaseNumOfConverting(): ${Prefs.getString(Prefs.showMovieCount, null)}")
        }

        // 비디오 파일 리스트 가져옴
        fun listVideoFiles(path: String, deepScanMode: Boolean): ArrayList<File> {
            val list = ArrayList<File>()
            // Deep mode uses walk(), which descends into every subdirectory. Otherwise listFiles()
            // covers only direct children and yields an empty list when it returns null.
            if (deepScanMode) {
                File(path).walk().forEach {
                    if (it.isFile && isVideoExtension(it.extension.lowercase(Locale.ROOT))) {
                        list.add(it)
                    }
                }
            } else {
                File(path).listFiles()?.forEach {
                    if (it.isFile && isVideoExtension(it.extension.lowercase(Locale.ROOT))) {
                        list.add(it)
                    }
                }
            }
            return list
        }

        fun getAudioDirectory(): String {
            return "${Environment.getExternalStorageDirectory().absolutePath}/FXMedia/audio"
        }

        // 오디오 파일 리스트 가져옴
        fun listAudioFiles(path: String, deepScanMode: Boolean): ArrayList<File> {
            val list = ArrayList<File>()
            // Same scan as listVideoFiles, but matched against the audio extension table.
            if (deepScanMode) {
                File(path).walk().forEach {
                    if (it.isFile && isAudioExtension(it.extension.lowercase(Locale.ROOT))) {
                        list.add(it)
                    }
                }
            } else {
                File(path).listFiles()?.forEach {
                    if (it.isFile && isAudioExtension(it.extension.lowercase(Locale.ROOT))) {
                        list.add(it)
                    }
                }
            }
            return list
        }

        fun createDirectory(path: String?) {
            // Null or empty paths are ignored. mkdirs also creates missing parent folders, and the
            // log line appears only for a path that did not exist before.
            if (path != null && path != "") {
                if (!File(path).exists()) {
                    File(path).mkdirs()
                    Logger.logDebugDefault("created: $path")
                }
            }
        }

        // "가로x세로" 문자열을 Size로 변환
        fun parseSize(str: String): Size {
            // Splits on "x", e.g. "1920x1080" gives Size(1920, 1080). Text without an "x" uses the
            // same number for both sides, and a non-integer part makes toInt throw
            // NumberFormatException.
            val width: Int = str.split("x").first().toInt()
            val height: Int = str.split("x").last().toInt()
            return Size(width, height)
        }

        @Throws(IOException::class)
        fun getMediaDuration(filePath: String): Long {
            var durationMs: Long = 0

            // using MediaMetadataRetriever
            val retriever = MediaMetadataRetriever()
            // Any failure, including a missing duration key hitting the !!, is caught and logged,
            // so the method returns 0 instead of throwing; release runs in the finally block in
            // every case.
            try {
                retriever.setDataSource(filePath)
                durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
                Logger.logDebugDefault("getting duration /w mrr success: $durationMs")

            } catch (e: Exception) {
                Logger.logDebugDefault("getting duration /w mmr failed: $filePath")

            } finally {
                retriever.release()
            }

            return durationMs
        }

        // isMillis가 true이면 ms를 밀리초로 보고 초 단위로 바꾼다.
        fun formatDuration(ms: Long = 0, isMillis: Boolean = true): String {
            // Milliseconds are divided before abs, so 3723000 gives 3723 s and "1:02:03", and
            // hours are not wrapped at 24. A negative input such as -1500 becomes 1 s and prints
            // "-0:00:01", while -500 prints "-0:00:00" because the sign comes from ms.
            val orig = if (isMillis) Math.abs(ms / 1000) else Math.abs(ms)
            return if (ms >= 0) {
                String.format("%d:%02d:%02d", orig / 3600, orig % 3600 / 60, orig % 3600 % 60)
            } else {
                String.format("-%d:%02d:%02d", orig / 3600, orig % 3600 / 60, orig % 3600 % 60)
            }
        }
    }
}
