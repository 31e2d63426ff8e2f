/*
 * Holds the recognized video and subtitle extensions as lazily built lists, plus a size threshold
 * and an extension parser. Lists are created on first request and reused afterwards.
 */
package tv.renlera.fxconverter.util;

import java.util.Arrays;
import java.util.List;

public class MediaExtensions {

    /**
     * Includes the secret suffix, so hidden files still match as videos in directory listings.
     */
    private static String[] videoExtensions = {
            "asf", "avi",
            "flv",
            "mkv", "mov", "mp4", "mpe", "mpeg", "mpg", "mpg4",
            "ogm", "ogv",
            "rm", "tp", "ts",
            "wm", "wmv",

            "mka",
            "mpga",

            "wma",

            "webm",
            "dav",

            FileHelper.secretExtension
    };

    private static String[] subtitleExtensions = {
            "srt", "smi", "sub", "ass", "ssa", "vtt"
    };

    private static String[] subtitleExtensionsAll = {
            "srt", "smi", "sub", "ass", "ssa",
            "txt", "stl", "scc", "xml", "vtt"
    };

    private static List<String> videoExtensionList;
    private static List<String> subtitleExtensionList;

    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes.
     */
    public static long getMinSize() {
        return 100 * 1024 * 1024;
    }

    public static List<String> getVideoExtensionList() {
        if (videoExtensionList == null) {
            // Arrays.asList returns a fixed-size view backed by the array, so callers cannot add
            // or remove entries.
            videoExtensionList = Arrays.asList(videoExtensions);
        }
        return videoExtensionList;
    }

    public static List<String> getSubtitleExtensionList() {
        if (subtitleExtensionList == null) {
            subtitleExtensionList = Arrays.asList(subtitleExtensions);
        }
        return subtitleExtensionList;
    }

    /**
     * Returns the text after the last dot, or "" for null input, a leading-dot name or a trailing
     * dot. "a.mp4" gives "mp4", ".hidden" gives "", and "file." gives "". Case is kept as written.
     */
    public static String getFileExtension(String filePath) {
        if (filePath == null)
            return "";

        int index = filePath.lastIndexOf(".");
        if (index > 0 && index < filePath.length() - 1) {
            return filePath.substring(index + 1);
        }
        return "";
    }
}
