/*
 * Subtitle decoder thread that parses a subtitle file into two parallel lists, start times and
 * texts, then polls the player every 300 and posts the text for the current position. run() parses
 * first, then loops until cancelled: it waits on this object while the player is paused and sleeps
 * while the player seeks. textAt walks forward from a cursor, so steady playback scans few
 * entries, and it sets textChanged so that only changes are posted.
 */
package tv.renlera.fxconverter.decoder;

import android.text.Html;

import common.media.subtitle.SubtitleParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import tv.renlera.fxconverter.ad.TitleHost;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.manager.PlaybackController;
import tv.renlera.fxconverter.player.FxPlayer;
import tv.renlera.fxconverter.util.InternalUrl;
import tv.renlera.subtitles.subsparser.SubtitleCue;
import tv.renlera.subtitles.subsparser.SubtitleFile;

public class MediaSubtitleDecoder extends BaseSubtitleDecoder {
    /**
     * Parallel to texts: entry i takes effect at startTimes[i], and empty strings mark gaps where
     * the title is cleared.
     */
    private ArrayList<Double> startTimes = new ArrayList<>();
    private ArrayList<String> texts = new ArrayList<String>();

    private String subtitlePath = null;

    public MediaSubtitleDecoder(FxPlayer player, TitleHost listener, String path, double frameRate) {
        super(player, listener, frameRate);

        // An internal id leaves subtitlePath null, which makes initialize() and run() give up.
        if(path != null && InternalUrl.isInternalId(path)) {
            this.subtitlePath = null;
        }else {
            this.subtitlePath = path;
        }

        Logger.logDebug(tag, "MediaSubtitleDecoder() : path = " + String.format("%s", this.subtitlePath));
    }

    @Override
    public void seek(long position) {
        showText("");
    }

    @Override
    public boolean initialize() {
        Logger.logDebugDefault("MediaSubtitleDecoder initialize = " + this.path);

        // Clears the flag before the check, so a decoder cancelled earlier can initialize again;
        // without a path it releases, which cancels it again.
        cancelled = false;
        boolean result = (this.subtitlePath != null);
        if (!result || isCancelled()) {
            result = false;
            release();
        }

        return result;
    }

    protected boolean parseCues() {
        boolean result = false;

        if (subtitlePath != null && subtitlePath.length() > 0) {
            SubtitleParser sp = new SubtitleParser(subtitlePath);
            SubtitleFile subs = sp.parse();
            boolean basedOnFrames = sp.isFrameBased();

            double scale = 1;
            // Frame-based files scale frames by 1000 / frameRate. For example, frameRate 25 gives scale
            // 40, so frame 250 maps to 10000. A frameRate of zero or less aborts the parse.
            if (basedOnFrames) {
                if (frameRate > 0)
                    scale = 1 / frameRate * 1000;
                else
                    scale = 0;
                if (scale <= 0)
                    return false;
            }

            if (subs != null) {
                // In scaled units, a cue with no end shows for 3000, or for 5000 if its text is
                // longer than 15 characters, before a gap entry clears it.
                final double defaultDuration = 3000;
                final double shortThreshold = 5000;
                final int shortLength = 15;

                double start = 0, prevStart = 0;
                double end = 0, prevEnd = 0;
                long prevLength = 0;

                TreeMap<Long, SubtitleCue> cues = subs.cues;
                Set<Long> keys = cues.keySet();
                Iterator<Long> it = keys.iterator();
                while (it.hasNext()) {
                    Long key = it.next();
                    SubtitleCue cue = cues.get(key);
                    if (cue.text != null) {
                        start = cue.getStart();
                        end = cue.getEnd();

                        start *= scale;
                        end *= scale;
                        // prevStart > 0 skips gap handling for the first cue. For example, prevEnd
                        // 4000 and start 6000 add an empty entry at 4000, so the title is cleared
                        // between the two cues.
                        if(prevStart > 0) {
                            if (prevEnd < 0) { //END not exist
                                double gap = prevLength > shortLength ? shortThreshold : defaultDuration;
                                if (start - prevStart > gap)
                                    addCue("", prevStart + gap);
                            } else if (prevEnd < start) {
                                addCue("",prevEnd);
                            }
                        }

                        prevLength = (cue.text != null ? cue.text.length() : 0);

                        addCue(cue.text, start);
                        prevStart = start;
                        prevEnd = end;
                    }
                }

                if (startTimes.size() > 0) {
                    // Closes the last cue at its end if that lies after its start, otherwise 3000
                    // after its start, so the final text does not stay up.
                    end = prevEnd > 0 && prevEnd > prevStart ? prevEnd : prevStart + defaultDuration;
                    addCue("", end);
                }

            }
        }

        if (startTimes.size() > 0) {
            // textAt returns an empty string for any position past lastTime.
            lastIndex = startTimes.size() - 1;
            lastTime = startTimes.get(lastIndex);
        } else {
            lastIndex = 0;
            lastTime = 0;
        }

        textChanged = false;

        result = startTimes.size() > 0 && texts.size() > 0;

        return result;
    }

    /**
     * Called from initialize() and at every exit of run(); afterwards the decoder is cancelled and
     * player is null.
     */
    public void release() {
        showText("");
        synchronized (this) {
            Logger.logDebugDefault("MediaSubtitle decoder release");
            cancel();
            player = null;
        }
    }

    @Override
    public void run() {
        boolean result = false;

        // A decoder cancelled before it starts releases at once without parsing.
        if(isCancelled()) {
            release();
            return;
        } else {
            result = (subtitlePath != null);
        }
        if(!result || !parseCues() ){
            release();
            return;
        }

        Logger.logDebugDefault("Run in MediaSubtitleDecoder");
        final long delayedTime = 300;
        try {
            while (!isCancelled()) {
                // While paused, the loop blocks on this object's monitor until another thread
                // notifies it, and does not poll.
                if (player.getState() == PlaybackController.PlayerState.PAUSE && !isCancelled()) {
                    synchronized (this) {
                        try {
                            // Checked again under the lock that the wake-up notifies on, so a
                            // resume (or cancel) since the check above is not missed.
                            if (player.getState() == PlaybackController.PlayerState.PAUSE && !isCancelled())
                                wait();
                        } catch (InterruptedException ex) {
                            Logger.logException(ex);
                        }
                    }
                    if (isCancelled())
                        break;
                }

                // While seeking, polls every 100 ms without touching the text.
                if (player.isSeeking()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Logger.logException(e);
                    }
                    continue;
                }

                if (player.getState() == PlaybackController.PlayerState.PLAY) {
                    CharSequence toDraw = null;
                    // getCurrentPosition() / 1000 is the value compared against the scaled cue start
                    // times.
                    double position = player.getCurrentPosition() / 1000;
                    String text = textAt(position);
                    // textChanged comes from the textAt call just above, so a text is posted only
                    // when it differs from the last one; Html.fromHtml turns markup in the cue
                    // into styled text.
                    if (listener != null && text != null &&  textChanged) {
                        toDraw = Html.fromHtml(text);
                        showText(toDraw);
                    }
                }

                try {
                    Thread.sleep(delayedTime);
                } catch (InterruptedException e) {
                    Logger.logException(e);
                }
            }
        }catch(Exception e)
        {
            Logger.logException(e);
        }
        release();
    }

    protected void addCue(String text, double start) {
        startTimes.add(start);
        texts.add(text);
    }

    /**
     * Scans from cursor, the entry after the last hit, for the first i with startTimes[i] <= pos
     * <= startTimes[i+1]. A pos before currentStart restarts the scan at 0, and a pos before the
     * next start keeps currentText. For example, with starts 1000, 4000 and 6000, pos 5000 and
     * cursor 0, i=0 fails because 5000 > 4000, then i=1 matches, returns texts[1] and sets cursor
     * to 2.
     */
    protected String textAt(double pos) {
        String result = "";

        int i = 0;
        double value;
        double nextvalue;
        try {
            if(!(pos > lastTime)) {
                if(pos < currentStart)
                    cursor = 0;
                i = cursor;
                while(i < startTimes.size()) {
                    value = startTimes.get(i);
                    if (pos >= value) {
                        nextvalue = startTimes.get(Math.min(i + 1, lastIndex));
                        if (pos <= nextvalue) {
                            cursor = i + 1;
                            currentStart = value;
                            result = texts.get(i);
                            break;
                        }
                    }else{
                        result = currentText;
                        break;
                    }
                    i ++;
                }
            }
        }catch(Exception ignore){
        }
        // Records whether this result differs from the previous one; run() posts a text only in
        // that case.
        if(result.equals(currentText)) {
            textChanged = false;
        }else{
            textChanged = true;
            currentText = result;
        }

        return result;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public void selectTrack(String url) {
    }
}
