/*
 * Reads FFmpeg media information for one file into display-ready fields. These are the container
 * format from the extension, the duration in milliseconds, codec, resolution and frame rate from a
 * video stream, and codec, channel layout and a description from the first audio stream. All
 * parsing happens in the StreamInfo constructor, which throws when the extension is not among the
 * video target formats, so building either object can fail. The outer class builds two StreamInfo
 * objects from the same path and information. They start with equal values but are separate
 * instances whose var fields can then be changed independently.
 */
package tv.renlera.fxconverter.fragment.output

import com.arthenica.mobileffmpeg.MediaInformation
import com.arthenica.mobileffmpeg.StreamInformation
import tv.renlera.medialibrary.FFMediaInfo
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Holds a pair of StreamInfo objects that getFirstStream and getSecondStream return as they are;
 * the class offers no setters for them.
 */
class MediaFileInfo(private val filePath: String, private val mediaInformation: MediaInformation) {

    /**
     * The init block reads filePath and mediaInformation through loadAudioStreams and
     * readFileExtension, so those two fields must be assigned before any parsing step runs.
     */
    class StreamInfo(filePath: String, mediaInformation: MediaInformation) {

        private val mediaInformation: MediaInformation
        val filePath: String
        /**
         * Stream kind after init: -1 when neither a video nor an audio stream was found, 2 for
         * video only, 3 for audio only and 1 for both.
         */
        var typeCode: Int = -1
            private set
        /**
         * Starts equal to typeCode but has a public setter, so callers can change it while
         * typeCode stays fixed.
         */
        var selectedTypeCode: Int = -1
        /**
         * Every stream whose type is exactly "audio", in the order mediaInformation lists them;
         * the list is empty when streams is null.
         */
        var audioStreams: List<StreamInformation>
            private set

        // methods
        private fun loadAudioStreams(): List<StreamInformation> {
            val list = ArrayList<StreamInformation>()

            mediaInformation.streams?.forEach {
                if (it.type == "audio") {
                    list.add(it)
                }
            }
            return list.toList()
        }

        private fun readFileExtension(): String {

            // Only the keys of the video target table count, and the extension is uppercased
            // first, so "mp4" and "MP4" are treated alike.
            val supportedFormats = FormatTables.getVideoTargetFormats().keys
            val givenFormat = File(filePath).extension.uppercase(Locale.ROOT)

            var formatSupported = false
            val formatsSupportedArray = supportedFormats.toTypedArray()

            if (formatsSupportedArray.indexOf(givenFormat) > -1) {
                formatSupported = true
            }

            // not supported
            if (!formatSupported) {
                // Throwing here aborts the StreamInfo constructor and with it the MediaFileInfo
                // constructor.
                throw Exception("Not Supported Extension: extension=${givenFormat}, supported=${formatsSupportedArray}")
            }

            return givenFormat
        }

        // 마지막 비디오 스트림을 찾는다.
        private fun findVideoStream(): StreamInformation? {
            var source: StreamInformation? = null

            // Video
            mediaInformation.streams?.forEach {
                if (it.type == "video") {
                    source = it
                }
            }
            return source
        }

        // fields
        var channelLayout: String? = null

        var format: String                      // 포맷 (확장자)
        var resolution: String? = null          // 해상도
        var frameRate: String? = null           // 프레임율
        var videoCodec: String? = null          // 비디오 코덱

        /**
         * Set only from mediaInformation.duration in init and stays 0 when that duration is
         * missing; startMs is reset to 0 there as well.
         */
        var endMs: Long = 0                     // 미디어 재생시간 (ml seconds)
        var startMs: Long = 0                   // 재생 위치 (ml seconds)
        var volume: String? = null              // 볼륨 (%)

        var audioStreamIndex: Long? = null
        var audioCodec: String? = null
        var audioDescription: String? = null

        // init
        init {
            this.filePath = filePath
            this.mediaInformation = mediaInformation
            this.typeCode = -1
            this.selectedTypeCode = -1
            // The audio streams are loaded a second time into a local of the same name, and the
            // audio branches below read that local.
            this.audioStreams = loadAudioStreams()

            // Extension: format
            this.format = readFileExtension().uppercase(Locale.ROOT)

            // Duration(ms): endMs
            this.startMs = 0
            this.endMs = 0

            // 최초의 ffprobe 추출용
            if (mediaInformation.duration != null) {
                // The duration is read as seconds and rounded to whole milliseconds, so "12.3456"
                // gives 12346.
                this.endMs = (mediaInformation.duration!!.toFloat() * 1000).roundToLong()
            }

            // Video: videoCodec, resolution, frameRate
            val firstVideoStream = findVideoStream()

            // Audio: audioCodec, channelLayout, audioStreamIndex
            val audioStreams = loadAudioStreams()

            // media.mp4=[video, audio]
            if (firstVideoStream != null) {
                // The three blocks run in order and each overwrites the codes, so a file with
                // video and audio streams goes 2, then 3, then 1.
                this.typeCode = 2
                this.selectedTypeCode = 2

                // Taken from the stream that findVideoStream returns, e.g. "h264" gives "H264".
                this.videoCodec = firstVideoStream.codec.uppercase(Locale.ROOT)
                // Written as width x height, e.g. "1920x1080", the form that MediaUtils.parseSize
                // splits back into a Size.
                this.resolution = "${firstVideoStream.width}x${firstVideoStream.height}"

                // 기타
                this.frameRate = "0 fps"
                if (firstVideoStream.averageFrameRate.contains("/") && !firstVideoStream.averageFrameRate.endsWith("/0")) {
                    // A rate like "30000/1001" is about 29.97 and rounds to "30 fps"; a value
                    // without "/", or ffprobe's "0/0" for an unknown rate, keeps "0 fps".
                    this.frameRate = "${(firstVideoStream.averageFrameRate.split("/").first().toFloat() / firstVideoStream.averageFrameRate.split("/").last().toFloat()).roundToInt()} fps"
                }
            }

            // media.mp3=[audio]
            // media.wav=[audio]
            // media.ogg=[audio]
            if (audioStreams.isNotEmpty()) {
                this.typeCode = 3
                this.selectedTypeCode = 3

                // Only the first audio stream fills the audio fields; the other streams stay
                // reachable through audioStreams.
                val firstAudioStream = audioStreams.first()
                if (firstAudioStream != null) {
                    this.audioCodec = firstAudioStream.codec.uppercase(Locale.ROOT)
                    this.volume = "100%"
                    this.channelLayout = firstAudioStream.channelLayout?.uppercase(Locale.ROOT)

                    // Falls back to FFMediaInfo's channelCount when the stream gives no layout. A
                    // count without a name, such as 5, becomes the bare text "5".
                    if (this.channelLayout == null) {

                        // guessing channel layout from media info
                        val mi = FFMediaInfo(filePath)
                        this.channelLayout = when (mi.channelCount) {
                            1 -> "MONO"
                            2 -> "STEREO"
                            3 -> "2.1"
                            4 -> "QUAD"
                            6 -> "5.1"
                            8 -> "7.1"
                            else -> "${mi.channelCount}"
                        }
                    }

                    // This is the stream's own index in the file, not its position in
                    // audioStreams, e.g. 1 when a video stream holds index 0.
                    this.audioStreamIndex = firstAudioStream.index
                    this.audioDescription = describeAudioStream(firstAudioStream)
                }
            }

            // media.avi=[video, audio]
            if (firstVideoStream != null && audioStreams.isNotEmpty()) {
                this.typeCode = 1
                this.selectedTypeCode = 1
            }
        }

        /**
         * Public, so other code can label any entry of audioStreams the same way. A missing
         * channel layout or sample rate is interpolated as null and shows as NULL.
         */
        fun describeAudioStream(audioStream: StreamInformation): String {
            // The same index also fills audioStreamIndex; the whole text is uppercased, so
            // "[1] stereo / 44100 Hz" becomes "[1] STEREO / 44100 HZ".
            val code = "[${audioStream.index}]"
            val channel = "${audioStream.channelLayout}"
            val sampleRate = "${audioStream.sampleRate} Hz"
            return "${code} ${channel} / ${sampleRate}".uppercase(Locale.ROOT)
        }
    }

    // fields
    private val firstStream: StreamInfo
    private val secondStream: StreamInfo

    // init
    init {
        // Both calls parse the same information separately, so each one runs the extension check
        // and may query FFMediaInfo.
        this.firstStream = StreamInfo(filePath, mediaInformation)
        this.secondStream = StreamInfo(filePath, mediaInformation)
    }

    fun getFirstStream(): StreamInfo {
        return this.firstStream
    }

    fun getSecondStream(): StreamInfo {
        return this.secondStream
    }
}
