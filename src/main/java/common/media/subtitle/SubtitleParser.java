package common.media.subtitle;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.renlera.subtitles.subsparser.SubtitleCue;
import tv.renlera.subtitles.subsparser.SubtitleFile;

/**
 * Reads a subtitle file by its extension: srt and vtt (time ranges), smi (SYNC starts, no ends),
 * ass and ssa ([Events] Dialogue lines), sub (MicroDVD {start}{end}, in frames). Times are in
 * milliseconds, except for sub, whose cues are frame numbers (isFrameBased()).
 */
public class SubtitleParser {
    private static final Pattern RANGE = Pattern.compile(
            "(?:(\\d+):)?(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(?:(\\d+):)?(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");
    private static final Pattern SYNC_START = Pattern.compile("start\\s*=\\s*\"?(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern MICRO_DVD = Pattern.compile("^\\{(\\d+)\\}\\{(\\d*)\\}(.*)$");
    private static final Pattern ASS_TIME = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})[.:](\\d{1,3})");

    private final String path;
    private boolean frameBased = false;

    public SubtitleParser(String path) {
        this.path = path;
    }

    public boolean isFrameBased() {
        return frameBased;
    }

    /**
     * Returns null when the file cannot be read or its extension is not one of the above.
     */
    public SubtitleFile parse() {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String content;
        try {
            content = read(new File(path));
        } catch (IOException e) {
            return null;
        }
        String[] lines = content.split("\r\n|\r|\n");
        switch (ext) {
            case "srt":
            case "vtt":
                return parseRanges(lines);
            case "smi":
                return parseSmi(content);
            case "ass":
            case "ssa":
                return parseAss(lines);
            case "sub":
                frameBased = true;
                return parseMicroDvd(lines);
            default:
                return null;
        }
    }

    private static SubtitleFile parseRanges(String[] lines) {
        SubtitleFile file = new SubtitleFile();
        for (int i = 0; i < lines.length; i++) {
            Matcher m = RANGE.matcher(lines[i]);
            if (!m.find()) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                if (text.length() > 0) {
                    text.append("<br />");
                }
                text.append(lines[++i].trim());
            }
            file.add(new SubtitleCue(millis(m, 1), millis(m, 5), text.toString()));
        }
        return file;
    }

    private static long millis(Matcher m, int group) {
        String hours = m.group(group);
        String fraction = m.group(group + 3);
        long ms = Long.parseLong(fraction);
        for (int i = fraction.length(); i < 3; i++) {
            ms *= 10;
        }
        return ((hours == null ? 0 : Long.parseLong(hours)) * 3600
                + Long.parseLong(m.group(group + 1)) * 60 + Long.parseLong(m.group(group + 2))) * 1000 + ms;
    }

    private static SubtitleFile parseSmi(String content) {
        SubtitleFile file = new SubtitleFile();
        String[] syncs = content.split("(?i)<sync");
        for (int i = 1; i < syncs.length; i++) {
            String block = syncs[i];
            Matcher m = SYNC_START.matcher(block);
            int tagEnd = block.indexOf('>');
            if (!m.find() || tagEnd < 0) {
                continue;
            }
            String body = block.substring(tagEnd + 1);
            // Only the first <P> of a SYNC is kept, so a file with two languages shows the first.
            String[] paragraphs = body.split("(?i)<p(?=[\\s>])", -1);
            if (paragraphs.length > 1) {
                String p = paragraphs[1];
                body = p.substring(p.indexOf('>') + 1);
            }
            String text = body.replaceAll("(?i)</?(p|body|sami|sync)\\b[^>]*>", "")
                    .replaceAll("[\r\n]+", "").trim();
            if (text.replace("&nbsp;", "").trim().isEmpty()) {
                text = "";
            }
            file.add(new SubtitleCue(Long.parseLong(m.group(1)), -1, text));
        }
        return file;
    }

    private static SubtitleFile parseAss(String[] lines) {
        SubtitleFile file = new SubtitleFile();
        boolean events = false;
        // Default v4/v4+ order: Layer (or Marked), Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text.
        int startIndex = 1, endIndex = 2, fields = 10;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[")) {
                events = trimmed.equalsIgnoreCase("[Events]");
            } else if (events && trimmed.startsWith("Format:")) {
                String[] names = trimmed.substring(7).split(",");
                fields = names.length;
                for (int i = 0; i < names.length; i++) {
                    if (names[i].trim().equalsIgnoreCase("Start")) startIndex = i;
                    if (names[i].trim().equalsIgnoreCase("End")) endIndex = i;
                }
            } else if (events && trimmed.startsWith("Dialogue:")) {
                String[] values = trimmed.substring(9).split(",", fields);
                if (values.length < fields) {
                    continue;
                }
                Matcher start = ASS_TIME.matcher(values[startIndex]);
                Matcher end = ASS_TIME.matcher(values[endIndex]);
                if (!start.find() || !end.find()) {
                    continue;
                }
                String text = values[fields - 1].replaceAll("\\{[^}]*\\}", "")
                        .replace("\\N", "<br />").replace("\\n", "<br />").replace("\\h", " ").trim();
                file.add(new SubtitleCue(assMillis(start), assMillis(end), text));
            }
        }
        return file;
    }

    private static long assMillis(Matcher m) {
        String fraction = m.group(4);
        long ms = Long.parseLong(fraction);
        for (int i = fraction.length(); i < 3; i++) {
            ms *= 10;
        }
        return (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                + Long.parseLong(m.group(3))) * 1000 + ms;
    }

    private static SubtitleFile parseMicroDvd(String[] lines) {
        SubtitleFile file = new SubtitleFile();
        for (String line : lines) {
            Matcher m = MICRO_DVD.matcher(line.trim());
            if (!m.matches()) {
                continue;
            }
            long end = m.group(2).isEmpty() ? -1 : Long.parseLong(m.group(2));
            String text = m.group(3).replaceAll("\\{[^}]*\\}", "").replace("|", "<br />").trim();
            file.add(new SubtitleCue(Long.parseLong(m.group(1)), end, text));
        }
        return file;
    }

    /**
     * UTF-8 (or UTF-16 with a byte order mark); a file that is not valid UTF-8 is read as EUC-KR.
     */
    private static String read(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
        }
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        }
        int offset = bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf ? 3 : 0;
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes, offset, bytes.length - offset)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, Charset.forName("EUC-KR"));
        }
    }
}
