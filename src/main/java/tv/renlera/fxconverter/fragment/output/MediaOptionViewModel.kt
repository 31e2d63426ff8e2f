/*
 * Turns probed stream information for one media file into an ffmpeg argument list, while a UI
 * edits a copy of that information. probeMediaInfo runs FFprobe and posts a source snapshot and an
 * editable target snapshot into two LiveData holders. The get…Options helpers derive the choices
 * for each field from the source and FormatTables, and the set… methods write a choice into the
 * target object in place and repost it. buildCommand compares target with source field by field,
 * emits copy or encode arguments only where they differ, and writes to a path under FXMedia on
 * external storage. Nothing works until probed values have reached both holders.
 */
package tv.renlera.fxconverter.fragment.output

import android.os.Environment
import android.util.Size
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.arthenica.mobileffmpeg.FFprobe
import com.arthenica.mobileffmpeg.MediaInformation
import java.io.File
import java.util.Locale
import tv.renlera.fxconverter.Prefs
import tv.renlera.fxconverter.log.Logger

/**
 * This class holds the probed source options and the edited target options for one file. The
 * change checks and buildCommand compare the two.
 */
class MediaOptionViewModel(private val filePath: String) : ViewModel() {
    /**
     * Baseline snapshot posted by probeMediaInfo; every target value is compared against it.
     */
    val srcOption: MutableLiveData<MediaFileInfo.StreamInfo> by lazy { MutableLiveData<MediaFileInfo.StreamInfo>() }
    /**
     * The setters mutate the held object and repost the same reference, so dstOption.value already
     * shows an edit before observers are notified.
     */
    val dstOption: MutableLiveData<MediaFileInfo.StreamInfo> by lazy { MutableLiveData<MediaFileInfo.StreamInfo>() }

    /**
     * Set only by probeMediaInfo; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mediaInformation: MediaInformation

    /**
     * Used for selectedTypeCode 3; outputPath also checks whether the source already lives inside
     * this folder.
     */
    private fun getAudioDirectory(): String {
        return Environment.getExternalStorageDirectory().absolutePath + "/FXMedia/audio"
    }

    /**
     * Used for codes 1 and 2 and for any other code.
     */
    private fun getVideoDirectory(): String {
        return Environment.getExternalStorageDirectory().absolutePath + "/FXMedia/video"
    }

    // ── Change detection ──

    val isOptionChanged: Boolean
        get() {
            // False while either snapshot is missing. Video fields count only when the target code
            // is 1 or 2 and audio fields only when it is 1 or 3, so with code 2 a volume change
            // alone reports no change. Every check runs, and the flag is only ever set.
            var changed = false
            val src = srcOption.value ?: return false
            val dst = dstOption.value ?: return false

            if (src.startMs != dst.startMs) changed = true
            if (src.endMs != dst.endMs) changed = true

            if (src.format != dst.format) changed = true

            if (src.selectedTypeCode != dst.selectedTypeCode) changed = true
            if (dst.selectedTypeCode in listOf(1, 2)) {
                if (src.videoCodec != dst.videoCodec) changed = true
                if (src.resolution != dst.resolution) changed = true
                if (src.frameRate != dst.frameRate) changed = true
            }
            if (dst.selectedTypeCode in listOf(1, 3)) {
                if (src.audioCodec != dst.audioCodec) changed = true
                if (src.volume != dst.volume) changed = true
                if (src.channelLayout != dst.channelLayout) changed = true
            }

            return changed
        }

    /**
     * Read by buildCommand's audio branch: with an unchanged codec and this false, the audio can
     * be stream-copied.
     */
    private fun isVolumeChanged(): Boolean {
        val src = srcOption.value ?: return false
        val dst = dstOption.value ?: return false
        return src.volume != dst.volume
    }

    /**
     * When true, buildCommand adds -ss and -to before the input and -avoid_negative_ts to the
     * video options.
     */
    private fun isTrimChanged(): Boolean {
        val src = srcOption.value ?: return false
        val dst = dstOption.value ?: return false
        return src.startMs != dst.startMs || src.endMs != dst.endMs
    }

    /**
     * resolution, frameRate, 볼륨 중 하나라도 변경되었는지 판단.
     */
    private fun isVideoFilterChanged(): Boolean {
        // buildCommand reads this only when the video codec is unchanged: false allows -c:v copy,
        // true re-encodes. A volume edit alone therefore also rules out video copy.
        val src = srcOption.value ?: return false
        val dst = dstOption.value ?: return false

        var changed = false

        if (src.resolution != dst.resolution) changed = true
        if (src.frameRate != dst.frameRate) changed = true
        if (src.volume != dst.volume) changed = true

        return changed
    }

    // ── Build command ──

    fun buildCommand(): List<String> {
        // Returned empty when either snapshot is missing, so the caller gets no arguments rather
        // than an exception.
        val cmdList = mutableListOf<String>()
        val src = srcOption.value ?: return cmdList.also { Logger.logDebugDefault("🤡 buildCommand(): command=${it}") }
        val dst = dstOption.value ?: return cmdList.also { Logger.logDebugDefault("🤡 buildCommand(): command=${it}") }

        // outputPath probes the file system and is evaluated again below.
        Logger.logDebugDefault("🤡 buildCommand(): isOptionChanged=${this.isOptionChanged}, filePathDst=${outputPath}")

        // Options
        val optionList = ArrayList<String>().apply {
            add("-y") // overwrite mode
        }

        // Input file
        val inputList: MutableList<String> = mutableListOf("-i", this.filePath)

        // Output file
        val outputFilePath: String = this.outputPath
        val outputList: MutableList<String> = mutableListOf(outputFilePath)

        // The trim arguments are placed before -i, so ffmpeg applies -ss and -to to the input.
        // dst.startMs is the start and dst.endMs the end point, not a length. Both are
        // milliseconds, written as H:MM:SS. For example, 1_000 and 4_000 keep the span from 1 s to
        // 4 s.
        var trimAreaDuration = mutableListOf<String>()
            .apply {
                if (this@MediaOptionViewModel.isTrimChanged()) {
                    val fromTimeMs: Long = dst.startMs
                    val toTimeMs: Long = dst.endMs
                    add("-ss")
                    add(MediaUtils.formatDuration(fromTimeMs))
                    add("-to")
                    add(MediaUtils.formatDuration(toTimeMs))
                }
            }

        // Built before the audio options because the audio block may append -sn and -dn here, and
        // the -map 0:V step after it also appends here.
        val videoOptions = mutableListOf<String>()
            .apply {
                // Type 3 drops every video stream, so resolution, frame rate, codec and
                // -avoid_negative_ts are all skipped.
                if(dst.selectedTypeCode in listOf(3)) { // "Audio"
                    add("-vn")
                } else {
                    run VideoOption@{
                        // For a value such as 1280x720 that parseSize reads as 1280 by 720, the
                        // arguments are -filter:v scale=1280:720.
                        if (null != dst.resolution && src.resolution != dst.resolution) {
                            val size: Size = MediaUtils.parseSize(dst.resolution!!)
                            this@VideoOption.add("-filter:v")
                            this@VideoOption.add("scale=${size.width}:${size.height}")
                        }

                        if (null != dst.frameRate && src.frameRate != dst.frameRate) {
                            var videoFps: String = dst.frameRate!!
                            // A value like "30 fps" becomes "30", so the filter reads fps=fps=30.
                            videoFps = videoFps.replace("fps", "").trim()
                            // ffmpeg keeps only the last -filter:v, so a scale set above gets the
                            // fps filter in the same chain.
                            if (this@VideoOption.isEmpty()) {
                                this@VideoOption.add("-filter:v")
                                this@VideoOption.add("fps=fps=$videoFps")
                            } else {
                                // Only the scale pair can be in the list here, so its last element
                                // is the scale expression; 1280x720 plus 30 fps gives
                                // scale=1280:720,fps=fps=30.
                                this@VideoOption[this@VideoOption.lastIndex] += ",fps=fps=$videoFps"
                            }
                        }

                        // Without a target video codec no -c:v is written, leaving ffmpeg's
                        // default encoder for the container.
                        if (null != dst.videoCodec) {
                            var videoCodec = dst.videoCodec!!.lowercase(
                                Locale.ROOT
                            )

                            // A differing target is passed as its lowercased name, so H264 becomes
                            // -c:v h264.
                            if (dst.videoCodec != src.videoCodec) {
                                this@VideoOption.add("-c:v")
                                this@VideoOption.add(videoCodec)
                            } else if (!isVideoFilterChanged()) {
                                // Same codec and no resolution, frame rate or volume change: the
                                // stream is copied without re-encoding.
                                this@VideoOption.add("-c:v")
                                this@VideoOption.add("copy")

                                // 만약 source codec이 H264이면
                                if (src.videoCodec == "H264") {
                                    // Copying H264 adds the h264_mp4toannexb bitstream filter,
                                    // which rewrites the stream into Annex B start-code form; the
                                    // check needs the exact string H264.
                                    this@VideoOption.add("-bsf:v")
                                    this@VideoOption.add("h264_mp4toannexb")
                                }
                            } else {
                                // The codec is the same but filters apply, so copy is impossible.
                                // videoEncoderLibraries maps the source codec to an encoder name and falls
                                // back to the lowercased target name.
                                videoCodec = FormatTables.getVideoEncoderLibraries().getOrDefault(src.videoCodec!!, videoCodec)
                                this@VideoOption.add("-c:v")
                                this@VideoOption.add(videoCodec)
                            }
                        }

                        // Shifts timestamps at the cut so they start at zero; since this sits in
                        // the video list, type 3 output never gets it.
                        if (this@MediaOptionViewModel.isTrimChanged()) {
                            this@VideoOption.add("-avoid_negative_ts")
                            this@VideoOption.add("1")
                        }
                    } // VideoOption@
                } // if
            }


        val audioOptions = mutableListOf<String>()
            .apply {
                run AudioOption@{
                    // Audio is dropped when the target type is 2 or the source's own typeCode is
                    // 2; subtitle and data streams go too, and the early return skips codec,
                    // volume and channel handling.
                    if (listOf(2).contains(dst.selectedTypeCode) || listOf(2).contains(src.typeCode)) {
                        this@AudioOption.add("-an")
                        videoOptions.add("-sn")
                        videoOptions.add("-dn")
                        return@AudioOption
                    }

                    /**
                     *  선택된 audio 스트림 인덱스
                     */
                    var selectedAudioStreamIndex: Int? = null

                    // Without a target audio codec no -c:a or -map is written; volume and channel
                    // options below still apply.
                    if (null != dst.audioCodec) {
                        var audioCodec = dst.audioCodec!!.lowercase(Locale.ROOT)

                        // Codec change: the lowercased target name is looked up in the encoder
                        // table and used as is when absent; a -map to the chosen track is added
                        // only with more than one source audio stream.
                        if (dst.audioCodec != src.audioCodec) {
                            audioCodec = FormatTables.getEncoderLibraries().getOrDefault(audioCodec, audioCodec)
                            this@AudioOption.add("-c:a")
                            this@AudioOption.add(audioCodec)

                            // ffmpeg -i video.mkv -map 0:0 -map 0:1 output1.mkv
                            // 위 명령 수행시 input mkv에 audio 두개가 들어있어도
                            // default audio 하나만 output mkv로 매핑된다.
                            // output mkv에 두개의 오디오를 포함시키기 위해서는 -map 을 지정해줘야 한다.
                            if (1 < src.audioStreams.size) {
                                // find index of the selected audio stream
                                selectedAudioStreamIndex = null
                                // The chosen stream is the last one whose index equals
                                // dst.audioStreamIndex. The index is counted from 0 among audio
                                // streams, which matches ffmpeg's 0:a:N, so index 1 becomes -map
                                // 0:a:1.
                                src.audioStreams.forEachIndexed { index, audioStream ->
                                    if (audioStream.index == dst.audioStreamIndex) {
                                        selectedAudioStreamIndex = index
                                    }
                                }

                                // An explicit -map stops ffmpeg mapping video on its own, which
                                // the -map 0:V step after this block makes up for when the type is
                                // 1.
                                this@AudioOption.add("-map")
                                this@AudioOption.add("0:a:" + selectedAudioStreamIndex)
                            }
                        } else if (!isVolumeChanged()) {
                            // audio codec와 volume 변화가 없으니 모든 정보를 copy한다.

                            if (src.audioStreams.size < 2) {
                                // copy audio tracks
                                this@AudioOption.add("-c:a")
                                // Zero or one source audio stream with unchanged codec and volume:
                                // a plain copy, no -map needed.
                                this@AudioOption.add("copy")
                            } else {

                                // find index of the selected audio stream
                                selectedAudioStreamIndex = null
                                // As in the codec-change branch, the last stream with a matching
                                // index wins.
                                src.audioStreams.forEachIndexed { index, audioStream ->
                                    if (audioStream.index == dst.audioStreamIndex) {
                                        selectedAudioStreamIndex = index
                                    }
                                }
                                // A matching track is copied and mapped alone; with no match the
                                // audio is re-encoded without -map, so ffmpeg's own stream choice
                                // picks the track.
                                if (selectedAudioStreamIndex != null) {
                                    // copy audio tracks
                                    this@AudioOption.add("-c:a")
                                    this@AudioOption.add("copy")

                                    this@AudioOption.add("-map")
                                    this@AudioOption.add("0:a:" + selectedAudioStreamIndex)

                                } else {
                                    // Source and target codecs are equal in this branch, so both
                                    // are non-null here.
                                    audioCodec = FormatTables.getEncoderLibraries().getOrDefault(
                                        src.audioCodec!!, dst.audioCodec!!.lowercase(Locale.ROOT)
                                    )
                                    this@AudioOption.add("-c:a")
                                    this@AudioOption.add(audioCodec)
                                }
                            }
                        } else {
                            // Volume changed with the same codec: a filter applies, so the source
                            // codec's encoder is used, falling back to the lowercased target name.
                            audioCodec = FormatTables.getEncoderLibraries().getOrDefault(src.audioCodec!!, dst.audioCodec!!.lowercase(Locale.ROOT))
                            this@AudioOption.add("-c:a")
                            this@AudioOption.add(audioCodec)
                            // The chosen track, as in the branches above.
                            if (1 < src.audioStreams.size) {
                                this@AudioOption.add("-map")
                                // indexOfFirst keeps the first matching stream and gives -1 when
                                // none matches; the loops above keep the last match.
                                this@AudioOption.add("0:a:" + src.audioStreams.indexOfFirst { it.index == dst.audioStreamIndex })
                            }
                        }
                    }

                    // A volume such as 150% becomes 1.5, written as volume=1.5; a value that is
                    // not numeric once % is removed makes toFloat throw NumberFormatException.
                    if (null != dst.volume && src.volume != dst.volume) {
                        var audioVolume: String = dst.volume!!

                        // 100분율을 소숫점으로 변환한다.
                        audioVolume = (audioVolume.replace("%", "").toFloat() / 100).toString()

                        this@AudioOption.add("-filter:a")
                        this@AudioOption.add("volume=" + audioVolume)
                    }

                    if (null != dst.channelLayout && src.channelLayout != dst.channelLayout) {
                        val channelName: String = dst.channelLayout!!
                        // MONO and STEREO set the channel count with -ac; other layouts add only
                        // an aformat filter, and only for an OPUS target, limiting output to the
                        // listed layouts.
                        when (channelName) {
                            "MONO" -> {
                                this@AudioOption.add("-ac")
                                this@AudioOption.add("1")
                            }

                            "STEREO" -> {
                                this@AudioOption.add("-ac")
                                this@AudioOption.add("2")
                            }

                            else -> {
                                if (dst.audioCodec == "OPUS") {
                                    this@AudioOption.add("-af")
                                    this@AudioOption.add("aformat=channel_layouts=\"7.1|5.1|stereo\"")
                                }
                            }
                        }
                    }
                } // AudioOption@
            } // mutableListOf<String>()

        // An explicit -map turns off ffmpeg's own stream choice, so the kept video is mapped too.
        if (dst.selectedTypeCode == 1 && audioOptions.contains("-map")) {
            // 0:V selects video streams other than attached pictures such as cover art.
            videoOptions.add("-map")
            videoOptions.add("0:V")
        }

        // Order matters: -y, trim so -ss/-to act on the input, -i, per-stream options, then the
        // output. A trimmed, copied single-audio file gives -y -ss … -to … -i file -c:v copy
        // -avoid_negative_ts 1 -c:a copy output.
        cmdList
            .apply {
                addAll(optionList)
                addAll(trimAreaDuration)
                addAll(inputList)
                addAll(videoOptions)
                addAll(audioOptions)
                addAll(outputList)
            }

        Logger.logDebugDefault("🤡 buildCommand(): command=${cmdList}")

        return cmdList.toList()
    }

    // ── Helpers ──

    fun getStreamLabels(): List<String> {
        // setAudioTrack maps a chosen label back to a stream by the same describeAudioStream text,
        // so both must keep producing the same string.
        val labels = mutableListOf<String>()
        val src = srcOption.value ?: return labels

        src.audioStreams.forEach { audio ->
            labels.add(src.describeAudioStream(audio))
        }

        return labels
    }

    /**
     * Empty when the source or the target has no video codec, so a file without video offers no
     * choice.
     */
    fun getVideoOptions(formatName: String): List<String> {
        val videoCodecs = mutableListOf<String>()
        val src = srcOption.value ?: return videoCodecs
        var sourceVideoCodec = src.videoCodec ?: return videoCodecs
        val dst = dstOption.value ?: return videoCodecs
        if (dst.videoCodec == null) return videoCodecs

        // getValue throws NoSuchElementException when formatName, or a key read below, is missing
        // from the table.
        val category = FormatTables.getCodecMap().getValue(formatName)

        category.getValue("VIDEO").forEach {
            videoCodecs.add(it)
        }

        // The uppercased source codec goes first so keeping it is the default, unless VIDEO_NOT
        // holds __ALL__ or that codec, or it is already offered. With a table list A, B and source
        // h264, the result is H264, A, B.
        if (!category.getValue("VIDEO_NOT").contains("__ALL__")) {
            if (!category.getValue("VIDEO_NOT").contains(sourceVideoCodec.uppercase(Locale.ROOT))) {
                if ( sourceVideoCodec.uppercase(Locale.ROOT) !in videoCodecs ) {
                    videoCodecs.add(0, sourceVideoCodec.uppercase(Locale.ROOT))
                }
            }
        }

        return videoCodecs
    }

    /**
     * Same rules as getVideoOptions, applied to the AUDIO and AUDIO_NOT lists and the source audio
     * codec.
     */
    fun getAudioOptions(formatName: String): List<String> {
        val audioCodecs = mutableListOf<String>()
        val src = srcOption.value ?: return audioCodecs
        var sourceAudioCodec = src.audioCodec ?: return audioCodecs
        val dst = dstOption.value ?: return audioCodecs
        if (dst.audioCodec == null) return audioCodecs

        val category = FormatTables.getCodecMap().getValue(formatName)

        category.getValue("AUDIO").forEach {
            audioCodecs.add(it)
        }

        if (!category.getValue("AUDIO_NOT").contains("__ALL__")) {
            if (!category.getValue("AUDIO_NOT").contains(sourceAudioCodec.uppercase(Locale.ROOT))) {
                if (sourceAudioCodec.uppercase(Locale.ROOT) !in audioCodecs) {
                    audioCodecs.add(0, sourceAudioCodec.uppercase(Locale.ROOT))
                }
            }
        }

        return audioCodecs
    }

    /**
     * Every preset is returned unfiltered; the source volume only decides whether the list is
     * empty.
     */
    fun getVolumeOptions() : List<String> {
        val volumes = mutableListOf<String>()
        val src = srcOption.value ?: return volumes
        val audioVolume = src.volume ?: return volumes

        Logger.logDebugDefault("audioVolume = $audioVolume")

        FormatTables.getVolumePercents().forEach { p ->
            volumes.add(p)
        }

        return volumes
    }

    /**
     * Each value is read as a number after removing fps, so a text that does not parse makes
     * toFloat throw.
     */
    fun getFrameRateOptions() : List<String> {
        val frameRates = mutableListOf<String>()
        val src = srcOption.value ?: return frameRates
        val videoFrameRate = src.frameRate ?: return frameRates

        Logger.logDebugDefault("videoFrameRate = $videoFrameRate")

        // A preset is kept when its rate is at or below the source rate.
        FormatTables.getFrameRates().forEach { videoFps ->
            if (videoFps.replace("fps", "").trim().toFloat() <= videoFrameRate.replace("fps", "").trim().toFloat()) {
                frameRates.add(videoFps)
            }
        }
        // Appended when no preset has the same text: presets 24 fps and 30 fps with a 25 fps
        // source give 24 fps, then 25 fps.
        if (frameRates.indexOf(videoFrameRate) == -1) {
            frameRates.add(videoFrameRate)
        }

        return frameRates
    }

    fun getVideoSizeOptions() : List<String> {
        val videoSizes = mutableListOf<String>()
        val src = srcOption.value ?: return videoSizes
        val videoSize = src.resolution ?: return videoSizes
        Logger.logDebugDefault("videoSize = $videoSize")

        val videoResolution = MediaUtils.parseSize(videoSize)

        // Sources wider than tall use the primary presets; portrait and square sources use the
        // secondary list.
        if (videoResolution.width > videoResolution.height) {
            FormatTables.getResolutionPresets()
                .forEach { videoSizePreset ->
                    val videoResolutionPreset = MediaUtils.parseSize(videoSizePreset)
                    // Pixel counts are compared: a 1920x1080 source (2,073,600 pixels) keeps
                    // 1280x720 (921,600) and drops 3840x2160.
                    if (videoResolution.width*videoResolution.height >= videoResolutionPreset.width*videoResolutionPreset.height) {
                        videoSizes.add("${videoResolutionPreset.width}x${videoResolutionPreset.height}")
                    }
                }
            if (videoSizes.indexOf(videoSize) == -1) {
                videoSizes.add(videoSize)
            }
        }
        else {
            FormatTables.getResolutionPresetsSecondary()
                .forEach { videoSizePreset ->
                    val videoResolutionPreset = MediaUtils.parseSize(videoSizePreset)
                    if (videoResolution.width*videoResolution.height >= videoResolutionPreset.width*videoResolutionPreset.height) {
                        videoSizes.add("${videoResolutionPreset.width}x${videoResolutionPreset.height}")
                    }
                }
            if (videoSizes.indexOf(videoSize) == -1) {
                videoSizes.add(videoSize)
            }
        }

        return videoSizes
    }

    /**
     * Recomputed on each read from the source name, target format and stream type, and empty when
     * either snapshot is missing; it probes the disk, so two reads can differ if files appear
     * between them.
     */
    val outputPath: String
        get() {
            val src = srcOption.value ?: return ""
            val dst = dstOption.value ?: return ""

            val fileName = File(this.filePath).nameWithoutExtension

            // MKV gives the extension mkv.
            val fileExtension = dst.format.lowercase(Locale.getDefault())

            val mediaDirectory = when (dst.selectedTypeCode) {
                in listOf(1, 2) -> this.getVideoDirectory()
                in listOf(3) -> this.getAudioDirectory()
                else -> this.getVideoDirectory()
            }

            var outputFilePath = mediaDirectory + "/" + fileName + "." + fileExtension

            // A free name is searched unless overwriting is enabled in Prefs and the source lies
            // outside both output folders, so a source already inside them is never replaced by
            // its own output.
            if (!Prefs.getBoolean(Prefs.convertOverwrite, false) || src.filePath.contains(this.getVideoDirectory()) || src.filePath.contains(this.getAudioDirectory())) {
                var counter = 1

                // Tries clip(1).mkv, clip(2).mkv and so on until no such file exists; the counter
                // restarts at 1 on each read.
                while (File(outputFilePath).exists()) {
                    outputFilePath = mediaDirectory + "/" + "$fileName($counter)" + "." + fileExtension
                    counter++
                }
            }

            return outputFilePath
        }

    /**
     * Unlike the codec lists, the source layout is appended last, not first, and compared as
     * stored, without uppercasing.
     */
    fun getChannelOptions(formatName: String): List<String> {
        val channelLayouts = mutableListOf<String>()
        val src = srcOption.value ?: return channelLayouts
        val srcChannel = src.channelLayout ?: return channelLayouts
        val dst = dstOption.value ?: return channelLayouts
        if (dst.channelLayout == null) return channelLayouts

        val category = FormatTables.getCodecMap().getValue(formatName)

        category.getValue("CHANNEL").forEach {
            channelLayouts.add(it)
        }

        if (!category.getValue("CHANNEL_NOT").contains("__ALL__")) {
            if (!category.getValue("CHANNEL_NOT").contains(srcChannel)) {
                if (!channelLayouts.contains(srcChannel)) {
                    channelLayouts.add(srcChannel)
                }
            }
        }

        return channelLayouts
    }

    // ── Setters ──

    fun setFormat(value: String) {
        // Does nothing until dstOption holds a value. The format is set first because the lists
        // below are computed for it from this same object.
        dstOption.value?.let {
            it.format = value

            // video codec이 선택되지 않았거나
            // 선택된 video codec이 현재 포맷에서 사용가능하지 않을 경우에 대해
            // default value를 선택해 줌
            val availableVideoCodecs = getVideoOptions(it.format)
            // The codec resets to the first one offered when it is unset or the new format no
            // longer offers it; a source without video keeps none. The audio and channel blocks
            // below follow the same rule.
            if (null == it.videoCodec && availableVideoCodecs.isNotEmpty()) {
                it.videoCodec = availableVideoCodecs.first()
            } else if (null != it.videoCodec && !availableVideoCodecs.contains(it.videoCodec!!)) {
                it.videoCodec = availableVideoCodecs.first()
            }

            // audio codec이 선택되지 않았거나
            // 선택된 audio codec이 현재 포맷에서 사용가능하지 않을 경우에 대해
            // default value를 선택해 줌
            val availableAudioCodecs = getAudioOptions(it.format)
            if (null == it.audioCodec && availableAudioCodecs.isNotEmpty()) {
                it.audioCodec = availableAudioCodecs.first()
            } else if (null != it.audioCodec && !availableAudioCodecs.contains(it.audioCodec!!)){
                it.audioCodec = availableAudioCodecs.first()
            }

            // 채널이 선택되지 않았거나
            // 선택된 채널이 현재 포맷에서 사용가능하지 않을 경우에 대해
            // default value를 선택해 줌
            val availableChannelOptions = getChannelOptions(it.format)
            if (null == it.channelLayout && availableChannelOptions.isNotEmpty()) {
                it.channelLayout = availableChannelOptions.first()
            } else if (null != it.channelLayout && !availableChannelOptions.contains(it.channelLayout!!)) {
                it.channelLayout = availableChannelOptions.first()
            }

            // postValue delivers the change to observers later on the main thread; the object was
            // already changed in place.
            dstOption.postValue(it)
        }
    }

    /**
     * Stores the value unchecked against the offered options; the setters below follow the same
     * pattern.
     */
    fun setVideoCodec(value: String) {
        dstOption.value?.let {
            it.videoCodec = value
            dstOption.postValue(it)
        }
    }

    fun setAudioCodec(value: String) {
        dstOption.value?.let {
            it.audioCodec = value
            dstOption.postValue(it)
        }
    }

    fun setFrameRate(value: String) {
        dstOption.value?.let {
            it.frameRate = value
            dstOption.postValue(it)
        }
    }

    fun setVolume(value: String) {
        dstOption.value?.let {
            it.volume = value
            dstOption.postValue(it)
        }
    }

    fun setVideoSize(value: String) {
        dstOption.value?.let {
            it.resolution = value
            dstOption.postValue(it)
        }
    }

    fun setChannel(value: String) {
        dstOption.value?.let {
            it.channelLayout = value
            dstOption.postValue(it)
        }
    }

    /**
     * value is a label of getStreamLabels; the stream it names is kept by its index in audioStreamIndex.
     */
    fun setAudioTrack(value: String) {
        // Does nothing until both snapshots exist; first throws NoSuchElementException when no
        // source stream produces the label.
        val src = srcOption.value ?: return
        dstOption.value?.let {
            // buildCommand matches this index field against each source stream to find the track
            // position for -map.
            it.audioStreamIndex = src.audioStreams.first { stream -> src.describeAudioStream(stream) == value }.index
            it.audioDescription = value
            dstOption.postValue(it)
        }
    }

    /**
     * Codes 1 and 2 use the video table and 3 the audio table, keyed by the source format; any
     * other code, or an unknown source format, yields an empty list.
     */
    fun getFormatNames(type: Int): List<String> {
        val list: MutableList<String> = mutableListOf<String>()
        if (this.srcOption.value == null) {
            return list
        }

        if (type in listOf(1, 2)) {
            this.srcOption
                .value!!
                .let {
                    FormatTables.getVideoTargetFormats().getOrDefault(it.format, emptyList())
                        .forEach {
                            list.add(it)
                        }
                }
        }

        if (type in listOf(3)) {
            this.srcOption
                .value!!
                .let {
                    FormatTables.getAudioTargetFormats().getOrDefault(it.format, emptyList())
                        .forEach {
                            list.add(it)
                        }
                }
        }

        return list
    }

    /**
     * Repairs dependent choices in order: format first, then the codec for the new type, then one
     * repost.
     */
    fun onStreamTypeChanged(newType: Int) {
        dstOption
            .value
            ?.also {
                it.selectedTypeCode = newType
            }
            ?.also {
                // 현재 Format type에서 설정가능한 codec에서
                // 현재 지정되어 있는 format name이 없다면 default format으로 재설정
                if ( false == getFormatNames(it.selectedTypeCode).contains(it.format) ) {
                    // first throws NoSuchElementException when no format is offered for the new
                    // type.
                    it.format = getFormatNames(it.selectedTypeCode).first()
                }

                // 영상
                if (it.selectedTypeCode in listOf(1, 2)) {
                    // Codes 1 and 2 reselect only the video codec and any other code only the
                    // audio codec, so with code 1 an audio codec the new format does not list is
                    // kept.
                    getVideoOptions(it.format).apply {
                        if (null == it.videoCodec && 0 < this.size) {
                            it.videoCodec = this.first()
                        } else if (false == this.contains(it.videoCodec!!)) {
                            it.videoCodec = this.first()
                        }
                    }
                }
                // 음성
                else {
                    getAudioOptions(it.format).apply {
                        if (null == it.audioCodec) {
                            it.audioCodec = this.first()
                        } else if (false == this.contains(it.audioCodec!!)) {
                            it.audioCodec = this.first()
                        }
                    }
                }
            }
            ?.also {
                this
                    .dstOption
                    .postValue(it)
            }
    }

    /**
     * 지정된 file path의 미디어 정보를 disk에서 읽은 뒤 모델에 setting한다.
     *
     * 별도의 비동기처리 작업 없이 진행
     */
    fun probeMediaInfo() {
        // Runs synchronously on the calling thread and reads the file from disk.
        this.mediaInformation = FFprobe.getMediaInformation(this.filePath)

        // Both snapshots are posted, so they arrive later on the main thread; until then
        // srcOption.value and dstOption.value hold the old values and buildCommand returns an
        // empty list.
        MediaFileInfo(filePath = this.filePath, mediaInformation = this.mediaInformation)
            .also {
                // 소스 스트림 정보 업데이트
                this.srcOption.postValue(it.getFirstStream())

                // 대상 스트림도 업데이트해줌
                this.dstOption.postValue(it.getSecondStream())
            }
    }
}
