/*
 * Converts raw values into display strings: a short media type from a MIME type, a human-readable
 * file size, and a clock-style duration.
 */
package tv.renlera.fxconverter.util;

import java.text.DecimalFormat;

public class FormatUtils {
    public static String getMimeSubtype(String mimeType) {
        if (mimeType == null)
            return "unknown";

        // Values without "/" are returned unchanged, such as the bare extensions
        // buildVideoMetadata stores.
        if (!mimeType.contains("/")) {
            return mimeType;
        }
        try {
            // "video/x-matroska" gives "mkv", and "video/mp4" gives "mp4".
            String sub = mimeType.split("/")[1];
            if (sub.contains("matroska")) {
                return "mkv";
            }
            return sub;
        } catch (Exception e) {
            return mimeType;
        }
    }

    public static String formatFileSize(long size) {
        if (size <= 0)
            return "0";

        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // The number of 1024 steps picks the unit: 1536 gives log ratio about 1.06, which
        // truncates to 1, so the result is "1.5KB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + units[digitGroups];
    }

    public static String formatDuration(long time) {
        // Input is in milliseconds: 3,725,000 gives 1:02:05, and 65,000 gives 01:05 with no hour
        // field.
        int seconds = (int) (time / 1000) % 60;
        int minutes = (int) ((time / (1000 * 60)) % 60);
        int hours = (int) ((time / (1000 * 60 * 60)) % 24);

        String timeString;
        if (hours > 0) {
            timeString = String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            timeString = String.format("%02d:%02d", minutes, seconds);
        }
        return timeString;
    }
}
