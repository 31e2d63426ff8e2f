package tv.renlera.subtitles.subsparser;

import java.util.TreeMap;

/**
 * The cues of a subtitle file by start. Cues sharing a start are joined into one.
 */
public class SubtitleFile {
    public TreeMap<Long, SubtitleCue> cues = new TreeMap<>();

    public void add(SubtitleCue cue) {
        SubtitleCue same = cues.get(cue.getStart());
        if (same != null && !same.text.isEmpty()) {
            if (cue.text.isEmpty()) {
                return;
            }
            cue = new SubtitleCue(cue.getStart(), Math.max(same.getEnd(), cue.getEnd()), same.text + "<br />" + cue.text);
        }
        cues.put(cue.getStart(), cue);
    }
}
