/*
 * Gathers the subtitle candidates for one video, picks one and drives a decoder for it. The
 * constructor fills a per-type map from same-name files, network paths, embedded tracks and a
 * custom path, chooses currentSubtitlePath, then calls initDecoder. initDecoder builds the decoder
 * on the io thread and installs it on the main thread only if no newer setup or release happened.
 * Stop, wake and seek synchronize on the current decoder and notify its monitor.
 */
package tv.renlera.fxconverter.manager

import java.io.File
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import tv.renlera.fxconverter.ad.TitleHost
import tv.renlera.fxconverter.decoder.MediaSubtitleDecoder
import tv.renlera.fxconverter.decoder.SubtitleDecoder
import tv.renlera.fxconverter.decoder.BaseSubtitleDecoder
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.model.VideoMetadata
import tv.renlera.fxconverter.player.FxPlayer
import tv.renlera.fxconverter.util.FileHelper
import tv.renlera.fxconverter.util.InternalUrl
import tv.renlera.fxconverter.util.MediaExtensions
import tv.renlera.medialibrary.FFSubtitleCodec

class SubtitleManager(
    player: FxPlayer?,
    subtitleView: TitleHost?,
    metadata: VideoMetadata,
    externSubPath: String?,
    networkSubPath: ArrayList<String>?,
    internalSubPath: String?, external: Boolean
) {

    var player: FxPlayer? = player
        private set

    var subtitleView: TitleHost? = subtitleView
        private set

    private val metadata: VideoMetadata = metadata

    /**
     * Holds only types that found at least one entry; stays empty when external is true, so
     * subtitleList() then returns an empty list.
     */
    private val subtitlesByType: HashMap<SubtitleType, ArrayList<String>> = HashMap()

    enum class SubtitleType {
        DEFAULT,
        NETWORK,
        INTERNAL,
        CUSTOM
    }

    var currentSubtitlePath: String? = null
        private set

    private var decoder: BaseSubtitleDecoder? = null
    /**
     * Identity token of the latest initDecoder call; a finished build compares it by reference to
     * learn whether it is still current.
     */
    private var pendingSetup: Any? = null
    /**
     * Read from the container's codec; stays 0.0 in external mode because no codec is opened
     * there.
     */
    private var frameRate = 0.0

    init {
        if (external) {
            currentSubtitlePath = internalSubPath
        } else {
            val subtitles = ArrayList<String>()
            val subtitleExtensionList = MediaExtensions.getSubtitleExtensionList()
            for (ext in subtitleExtensionList) {
                // One candidate per known subtitle extension, named after the video's display name
                // in its directory and kept only if FileHelper finds it readable.
                val path = File(metadata._dirPath, metadata._displayFileName + "." + ext)
                if (FileHelper.isReadableMediaFile(path)) {
                    subtitles.add(path.path)
                }
            }

            if (subtitles.size > 0) {
                subtitlesByType[SubtitleType.DEFAULT] = subtitles
                Logger.logDebug(TAG, "DEFAULT = $subtitles")
            }

            if (networkSubPath != null && networkSubPath.isNotEmpty()) {
                subtitlesByType[SubtitleType.NETWORK] = networkSubPath
                Logger.logDebug(TAG, "NETWORK = $networkSubPath")
            }

            val internalSubtitles = ArrayList<String>()
            val codec = FFSubtitleCodec(metadata._fullPath)
            val total = codec.subtitleStreamIndexCount
            frameRate = codec.frameRate

            if (total > 0) {
                for (i in 0 until total) {
                    // Each embedded track becomes an id built from its index and language tag,
                    // e.g. track 1 with no tag gives buildInternalId(1, "Unknown").
                    var lang = codec.getLanguageTagOfSubtitleTrack(i)
                    if (lang.isNullOrEmpty()) {
                        lang = "Unknown"
                    }
                    internalSubtitles.add(InternalUrl.buildInternalId(i, lang))
                }
            }
            codec.destroy()

            if (internalSubtitles.size > 0) {
                subtitlesByType[SubtitleType.INTERNAL] = internalSubtitles
                Logger.logDebug(
                    TAG,
                    "INTERNAL = $internalSubtitles"
                )
            }

            if (externSubPath != null) {
                val customList = ArrayList<String>()
                customList.add(externSubPath)
                subtitlesByType[SubtitleType.CUSTOM] = customList
                Logger.logDebug(
                    TAG,
                    "CUSTOM = ${subtitlesByType[SubtitleType.CUSTOM]}"
                )
            }

            // A non-blank internalSubPath overrides the priority chain; if every list is absent
            // the chain yields null.
            if (internalSubPath.isNullOrBlank()) {
                // 1순위: CUSTOM (외부 자막)
                // 2순위: DEFAULT (디렉토리 내 동영상과 동일 이름 자막)
                // 3순위: NETWORK (네트워크로부터 검색된 자막)
                // 4순위: INTERNAL (코덱 내 자막 첫번째)
                currentSubtitlePath = subtitlesByType[SubtitleType.CUSTOM]?.get(0)
                    ?: subtitlesByType[SubtitleType.DEFAULT]?.get(0)
                    ?: subtitlesByType[SubtitleType.NETWORK]?.get(0)
                    ?: subtitlesByType[SubtitleType.INTERNAL]?.get(0)
            } else {
                currentSubtitlePath = internalSubPath
            }
        }

        initDecoder()
        Logger.logDebug(TAG, "currentSubtitlePath = $currentSubtitlePath")
    }

    /**
     * Any current decoder is stopped first; without both a player and a view nothing more happens
     * and decoder stays null.
     */
    private fun initDecoder() {
        stopSubtitleDecoder()
        Logger.logDebug(TAG, "initDecoder : " + metadata._displayFileName)
        if (player != null && subtitleView != null) {
            // The decoder is built on the io thread and kept, on the main thread, only if this is
            // still the latest setup, so a stop or release meanwhile is not missed.
            val setup = Any().also { pendingSetup = it }
            var built: BaseSubtitleDecoder? = null
            Single.fromCallable<Boolean?> {
                val path = currentSubtitlePath ?: ""
                // Internal track ids go to SubtitleDecoder, other paths to MediaSubtitleDecoder;
                // initialize() runs on the io thread and its Boolean reaches the main-thread
                // callback.
                built = if (InternalUrl.isInternalId(path)) {
                    SubtitleDecoder(player, subtitleView, path, frameRate)
                } else {
                    MediaSubtitleDecoder(player, subtitleView, path, frameRate)
                }
                built?.initialize()
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A later setup or a release took over: the cancelled decoder's thread ends at
                    // once and releases what initialize() opened.
                    if (setup !== pendingSetup || player == null) {
                        built?.cancel()
                        if (it == true) built?.start()
                        return@subscribe
                    }
                    // Stored before the branch so that when initialize fails, stopSubtitleDecoder
                    // cancels and clears this same decoder.
                    decoder = built
                    if (it == true) {
                        subtitleView?.setVisible(true)
                        decoder?.start()
                    } else {
                        subtitleView?.setVisible(false)
                        stopSubtitleDecoder()
                    }
                }, { Logger.logError(TAG, it.toString()) })
        }
    }

    private fun stopSubtitleDecoder() {
        decoder?.let {
            // notify() must be called while holding the decoder's monitor, or Java throws
            // IllegalMonitorStateException; it wakes one waiting thread so it can see the cancel.
            synchronized(it) {
                Logger.logDebug(
                    TAG,
                    "stopSubtitleDecoder() : " + metadata._displayFileName
                )
                it.cancel()
                (it as java.lang.Object).notify()
            }
            decoder = null
        }
    }

    /**
     * Order follows the SubtitleType declaration, not the selection priority, so a custom path
     * comes last even though it is picked first.
     */
    fun subtitleList(): ArrayList<String> {
        return SubtitleListMerger.mergeSubtitles(subtitlesByType)
    }

    fun wakeDecoder() {
        decoder?.let {
            synchronized(it) {
                (it as java.lang.Object).notify()
            }
        }
    }

    /**
     * Nulling player makes an in-flight setup discard its decoder, since the callback checks
     * player == null.
     */
    fun release() {
        Logger.logDebug(TAG, "SubtitleManager release()")
        stopSubtitleDecoder()
        player = null
        subtitleView = null
    }

    /**
     * position indexes the merged list, e.g. DEFAULT [a.srt], INTERNAL [id0, id1] and CUSTOM
     * [c.srt] give [a.srt, id0, id1, c.srt], so 3 selects c.srt; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    fun selectSubtitle(position: Int) {
        val list = subtitleList()
        // Set before applySubtitle because initDecoder reads the path from this field.
        currentSubtitlePath = list[position]
        currentSubtitlePath?.let {
            applySubtitle(it)
        }
    }

    private fun applySubtitle(newPath: String) {
        // A finished decoder is reused for internal tracks; otherwise a new decoder is created
        decoder?.let {
            if (it.isFinished() && InternalUrl.isInternalId(newPath)) {
                it.selectTrack(newPath)
            } else {
                initDecoder()
            }
        } ?: initDecoder()
    }

    fun seekSubtitle(position: Long) {
        decoder?.let { dec ->
            synchronized(dec) {
                (dec as java.lang.Object).notify()
                // The woken thread cannot return from wait() until this block exits, so it resumes
                // with the seek already applied.
                decoder?.seek(position)
            }
        }
    }

    companion object {
        private const val TAG = "SubtitleManager"
    }
}
