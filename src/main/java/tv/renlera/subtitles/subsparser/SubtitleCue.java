package tv.renlera.subtitles.subsparser;

/**
 * One cue of a subtitle file: start and end in milliseconds, or in frames for a frame-based file.
 * An end below 0 means the file gives no end. text is HTML (lines joined by &lt;br /&gt;).
 */
public class SubtitleCue {
    public String text;
    private final long start;
    private final long end;

    public SubtitleCue(long start, long end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
