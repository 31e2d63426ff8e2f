/*
 * Holds fixed lookup tables for an output-format screen: caption lists for pickers, maps from
 * captions to numeric or Size values, and per-container tables of allowed target formats and
 * codecs. Everything lives in the companion object, so each table is built once when the companion
 * is first used and is shared by every caller. Each public getter returns the stored collection
 * itself, not a copy.
 */
package tv.renlera.fxconverter.fragment.output

import android.util.Size

/**
 * Has no instance members, so callers reach the tables through the companion, as in
 * FormatTables.getFrameRates().
 */
class FormatTables {
    companion object {
        /**
         * Returns the shared ArrayList, so an add or remove by one caller is seen by every later
         * caller.
         */
        fun getFrameRates() = frameRates
        /**
         * Whole-number rates come first in ascending order, then the fractional rates. These
         * captions end in " fps", so they are not keys of frameRateMap, whose keys look like "25
         * (PAL)".
         */
        private val frameRates = arrayListOf(
            "1 fps", "2 fps", "5 fps", "10 fps", "12 fps", "15 fps", "20 fps", "25 fps", "50 fps",
            "23.976 fps", "29.97 fps", "59.94 fps"
        )

        fun getResolutionPresets() = resolutionPresets
        /**
         * Plain "WxH" strings, which do not match the labelled keys of resolutionMapStandard, such
         * as "1280x720 (720p HD)".
         */
        private val resolutionPresets = arrayListOf(
            "176x144", "256x144", "320x240", "426x240", "640x360", "640x480", "720x480", "854x480", "720x576",
            "1280x720", "1920x1080", "2560x1440", "3840x2160"
        )

        fun getResolutionPresetsSecondary() = resolutionPresetsSecondary
        /**
         * Same contents as resolutionPresets but a separate ArrayList, so changing one list leaves
         * the other as it is.
         */
        private val resolutionPresetsSecondary = arrayListOf(
            "176x144", "256x144", "320x240", "426x240", "640x360", "640x480", "720x480", "854x480", "720x576",
            "1280x720", "1920x1080", "2560x1440", "3840x2160"
        )

        fun getVolumePercents() = volumePercents
        /**
         * Runs from 200% down to 0% in steps of ten with no "100%" entry. volumeMap has the same
         * twenty keys, so each caption here resolves there.
         */
        private val volumePercents = arrayListOf(
            "200%", "190%", "180%", "170%", "160%", "150%", "140%", "130%", "120%", "110%",
            "90%", "80%", "70%", "60%", "50%", "40%", "30%", "20%", "10%", "0%")

        fun getVideoEncoderLibraries() = videoEncoderLibraries
        /**
         * Holds no entries, so every lookup through getVideoEncoderLibraries() returns null.
         */
        private val videoEncoderLibraries = mapOf<String, String>()

        fun getVideoTargetFormats() = videoTargetFormats
        /**
         * Keys are upper-case source containers and values are the containers they may be
         * converted to. WEBM and TS sources only reach WEBM or TS, while 3G2, 3GP and OGV reach
         * MP4 or themselves; for example "OGV" gives [MP4, OGV]. A key not listed, or one in lower
         * case, gives null.
         */
        private val videoTargetFormats = mapOf(
            "MP4" to listOf("MP4", "MOV", "MKV", "AVI", "WMV", "WEBM", "TS"),
            "MOV" to listOf("MP4", "MOV", "MKV", "AVI", "WMV", "WEBM", "TS"),
            "MKV" to listOf("MP4", "MOV", "MKV", "AVI", "WMV", "WEBM", "TS"),
            "AVI" to listOf("MP4", "MOV", "MKV", "AVI", "WMV", "WEBM", "TS"),
            "WMV" to listOf("MP4", "MOV", "MKV", "AVI", "WMV", "WEBM", "TS"),
            "WEBM" to listOf("WEBM", "TS"),
            "TS" to listOf("WEBM", "TS"),
            "3G2" to listOf("MP4", "3G2"),
            "3GP" to listOf("MP4", "3GP"),
            "OGV" to listOf("MP4", "OGV")
        )

        fun getAudioTargetFormats() = audioTargetFormats
        /**
         * Same source keys as videoTargetFormats. Only MP3 is offered for 3G2, 3GP and OGV, and
         * the other sources get MP3, M4A and WMA.
         */
        private val audioTargetFormats = mapOf(
            "MP4" to listOf("MP3", "M4A", "WMA"),
            "MOV" to listOf("MP3", "M4A", "WMA"),
            "MKV" to listOf("MP3", "M4A", "WMA"),
            "AVI" to listOf("MP3", "M4A", "WMA"),
            "WMV" to listOf("MP3", "M4A", "WMA"),
            "WEBM" to listOf("MP3", "M4A", "WMA"),
            "TS" to listOf("MP3", "M4A", "WMA"),
            "3G2" to listOf("MP3"),
            "3GP" to listOf("MP3"),
            "OGV" to listOf("MP3")
        )

        fun getEncoderLibraries() = encoderLibraries
        /**
         * Keys are lower case, while codecMap spells these codecs "OPUS" and "VORBIS", so a name
         * taken from codecMap must be lower-cased before it is looked up here.
         */
        private val encoderLibraries = mapOf(
            "opus" to "libopus",
            "vorbis" to "libvorbis"
        )

        /**
         * Maps each labelled caption to Size(width, height) in landscape order.
         */
        private val resolutionMapStandard = mapOf(
            "176x144 (QCIF)" to Size(176, 144),
            "256x144 (144p)" to Size(256, 144),
            "320x240 (4:3 240p)" to Size(320, 240),
            "426x240 (16:9 240p)" to Size(426, 240),
            "640x360 (16:9 360p)" to Size(640, 360),
            "640x480 (4:3 480p)" to Size(640, 480),
            "720x480 (NTSC)" to Size(720, 480),
            "854x480 (16:9 480p)" to Size(854, 480),
            "720x576 (PAL)" to Size(720, 576),
            "1280x720 (720p HD)" to Size(1280, 720),
            "1920x1080 (1080p FHD)" to Size(1920, 1080),
            "2560x1440 (1440p 2K WQHD)" to Size(2560, 1440),
            "3840x2160 (2160p 4K UHD)" to Size(3840, 2160)
        )

        /**
         * Same keys as resolutionMapStandard with width and height swapped; for example "1920x1080
         * (1080p FHD)" gives Size(1080, 1920).
         */
        private val resolutionMapReversed = mapOf(
            "176x144 (QCIF)" to Size(144, 176),
            "256x144 (144p)" to Size(144, 256),
            "320x240 (4:3 240p)" to Size(240, 320),
            "426x240 (16:9 240p)" to Size(240, 426),
            "640x360 (16:9 360p)" to Size(360, 640),
            "640x480 (4:3 480p)" to Size(480, 640),
            "720x480 (NTSC)" to Size(480, 720),
            "854x480 (16:9 480p)" to Size(480, 854),
            "720x576 (PAL)" to Size(576, 720),
            "1280x720 (720p HD)" to Size(720, 1280),
            "1920x1080 (1080p FHD)" to Size(1080, 1920),
            "2560x1440 (1440p 2K WQHD)" to Size(1440, 2560),
            "3840x2160 (2160p 4K UHD)" to Size(2160, 3840)
        )

        /**
         * Upper-case captions, matching the CHANNEL lists in codecMap but not the lower-case keys
         * of channelMap.
         */
        private val channelCaptions = listOf("MONO", "STEREO")

        /**
         * Same captions, in the same order, as the keys of sampleRateMap.
         */
        private val sampleRateCaptions = listOf(
            "8000 Hz", "11025 Hz", "12000 Hz", "16000 Hz", "22050 Hz", "24000 Hz",
            "32000 Hz", "44100 Hz", "48000 Hz")

        /**
         * Converts a volume caption to its whole-number percent, such as "70%" to 70.
         */
        private val volumeMap = mapOf(
            "200%" to 200, "190%" to 190, "180%" to 180, "170%" to 170, "160%" to 160,
            "150%" to 150, "140%" to 140, "130%" to 130, "120%" to 120, "110%" to 110,
            "90%" to 90, "80%" to 80, "70%" to 70, "60%" to 60, "50%" to 50,
            "40%" to 40, "30%" to 30, "20%" to 20, "10%" to 10, "0%" to 0)

        /**
         * Values are Float, so the fractional rates hold the nearest float, not the exact decimal.
         */
        private val frameRateMap = mapOf(
            "1" to 1f, "2" to 2f, "5" to 5f, "10" to 10f, "12" to 12f, "15" to 15f,
            "20" to 20f, "25 (PAL)" to 25f, "50 (PAL)" to 50f,
            "23.976 (NTSC)" to 23.976f, "29.97 (NTSC)" to 29.97f, "59.94 (NTSC)" to 59.94f)

        /**
         * Converts a caption to its rate in hertz, such as "44100 Hz" to 44100.
         */
        private val sampleRateMap = mapOf(
            "8000 Hz" to 8000, "11025 Hz" to 11025, "12000 Hz" to 12000, "16000 Hz" to 16000,
            "22050 Hz" to 22050, "24000 Hz" to 24000, "32000 Hz" to 32000,
            "44100 Hz" to 44100, "48000 Hz" to 48000)

        /**
         * Each key maps to itself, so a lookup only checks that the name is one of these six
         * lower-case layouts.
         */
        private val channelMap = mapOf(
            "mono" to "mono", "stereo" to "stereo", "2 channels" to "2 channels",
            "5.1" to "5.1", "5.1(side)" to "5.1(side)", "6.1(back)" to "6.1(back)")

        /**
         * Lower-case extensions matching the audio target captions MP3, M4A and WMA.
         */
        private val audioExtensions = listOf("mp3", "m4a", "wma")
        fun getAudioExtensions() = audioExtensions

        /**
         * Lower-case forms of the seven containers that have video targets; 3g2, 3gp and ogv are
         * not in this list.
         */
        private val videoExtensions = listOf("mp4", "mov", "mkv", "avi", "wmv", "ts", "webm")
        fun getVideoExtensions() = videoExtensions

        /**
         * Each of the thirteen containers maps to the same six keys: VIDEO, AUDIO and CHANNEL list
         * codec or layout names, and each _NOT key holds names, the single marker "__ALL__", or
         * nothing. TS is the only container whose VIDEO_NOT names codecs (VP9 and VP8). The
         * audio-only containers MP3, M4A and WMA have empty VIDEO and VIDEO_NOT lists.
         */
        private val codecMap = mapOf(
            "MP4" to mapOf(
                "VIDEO" to listOf("H264", "MPEG4"),
                "VIDEO_NOT" to listOf("__ALL__"),
                "AUDIO" to listOf("AAC", "MP3"),
                "AUDIO_NOT" to listOf("__ALL__"),
                "CHANNEL" to listOf("MONO", "STEREO"),
                "CHANNEL_NOT" to listOf()
            ),
            "MOV" to mapOf(
                "VIDEO" to listOf("H264", "MPEG4"),
                "VIDEO_NOT" to listOf("__ALL__"),
                "AUDIO" to listOf("AAC", "MP3"),
                "AUDIO_NOT" to listOf("__ALL__"),
                "CHANNEL" to listOf("MONO", "STEREO"),
                "CHANNEL_NOT" to listOf()
            ),
            "MKV" to mapOf(
                "VIDEO" to listOf("H264", "MPEG4"),
                "VIDEO_NOT" to listOf("__ALL__"),
                "AUDIO" to listOf("AAC", "MP3"),
                "AUDIO_NOT" to listOf("__ALL__"),
                "CHANNEL" to listOf("MONO", "STEREO"),
                "CHANNEL_NOT" to listOf()
            ),
            "AVI" to mapOf(
                "VIDEO" to listOf("MPEG4"),
                "VIDEO_NOT" to listOf("__ALL__"),
                "AUDIO" to listOf("AAC", "MP3"),
                "AUDIO_NOT" to listOf("__ALL__"),
                "CHANNEL" to listOf("MONO", "STEREO"),
                "CHANNEL_NOT" to listOf()
            ),
            "WMV" to mapOf(
                "VIDEO" to listOf("MSMPEG4V3"),
                "VIDEO_NOT" to listOf("__ALL__"),
                "AUDIO" to listOf("WMAV2"),
                "AUDIO_NOT" to listOf("__ALL__"),
                "CHANNEL" to listOf("MONO", "STEREO"),
                "CHANNEL_NOT" to listOf("__ALL__")
            ),
            "3GP" to mapOf(
                "VIDEO" to listOf("MPEG4"),
                "VIDEO_NOT" to listOf("__ALL__"),
                "AUDIO" to listOf("MP3"),
                "AUDIO_NOT" to listOf("__ALL__"),
                "CHANNEL" to listOf("MONO", "STEREO"),
                "CHANNEL_NOT" to listOf("__ALL__")
            ),
            "3G2" to mapOf(
                "VIDEO" to listOf("MPEG4"),
                "VIDEO_NOT" to listOf("__ALL__"),
                "AUDIO" to listOf("MP3"),
                "AUDIO_NOT" to listOf("__ALL__"),
                "CHANNEL" to listOf("MONO", "STEREO"),
                "CHANNEL_NOT" to listOf("__ALL__")
            ),
            "OGV" to mapOf(
                "VIDEO" to listOf("MPEG4"),
                "VIDEO_NOT" to listOf("__ALL__"),
                "AUDIO" to listOf("MP3"),
                "AUDIO_NOT" to listOf("__ALL__"),
                "CHANNEL" to listOf("MONO", "STEREO"),
                "CHANNEL_NOT" to listOf("__ALL__")
            ),
            "TS" to mapOf(
                "VIDEO" to listOf("MPEG4"),
                "VIDEO_NOT" to listOf("VP9", "VP8"),
                "AUDIO" to listOf("AAC", "MP3"),
                "AUDIO_NOT" to listOf(),
                "CHANNEL" to listOf("MONO", "STEREO"),
                "CHANNEL_NOT" to listOf()
            ),
            "WEBM" to mapOf(
                "VIDEO" to listOf("VP9"),
                "VIDEO_NOT" to listOf("__ALL__"),
                "AUDIO" to listOf("OPUS", "VORBIS"),
                "AUDIO_NOT" to listOf("__ALL__"),
                "CHANNEL" to listOf("MONO", "STEREO"),
                "CHANNEL_NOT" to listOf()
            ),
            "MP3" to mapOf(
                "VIDEO" to listOf(),
                "VIDEO_NOT" to listOf(),
                "AUDIO" to listOf("MP3"),
                "AUDIO_NOT" to listOf("__ALL__"),
                "CHANNEL" to listOf("MONO", "STEREO"),
                "CHANNEL_NOT" to listOf()
            ),
            "M4A" to mapOf(
                "VIDEO" to listOf(),
                "VIDEO_NOT" to listOf(),
                "AUDIO" to listOf("AAC"),
                "AUDIO_NOT" to listOf("__ALL__"),
                "CHANNEL" to listOf("MONO", "STEREO"),
                "CHANNEL_NOT" to listOf()
            ),
            "WMA" to mapOf(
                "VIDEO" to listOf(),
                "VIDEO_NOT" to listOf(),
                "AUDIO" to listOf("WMAV2"),
                "AUDIO_NOT" to listOf("__ALL__"),
                "CHANNEL" to listOf("MONO", "STEREO"),
                "CHANNEL_NOT" to listOf("__ALL__")
            )
        )
        /**
         * Returns the nested read-only maps. An outer key not listed gives null, so callers must
         * handle that case before reading an inner key such as "AUDIO".
         */
        fun getCodecMap() = codecMap
    }
}
