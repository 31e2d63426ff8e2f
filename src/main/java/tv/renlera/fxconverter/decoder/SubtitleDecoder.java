package tv.renlera.fxconverter.decoder;

import android.text.Html;
import android.text.Spanned;

import tv.renlera.fxconverter.ad.TitleHost;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.manager.PlaybackController;
import tv.renlera.fxconverter.player.FxPlayer;
import tv.renlera.fxconverter.util.InternalUrl;
import tv.renlera.medialibrary.FFSubtitleCodec;

/**
 * Polls the subtitle codec every 300 ms while playing and shows the text that is due. The codec is
 * released whenever the loop ends.
 */
public class SubtitleDecoder extends BaseSubtitleDecoder {
    private FFSubtitleCodec subtitleCodec = null;

    private int subtitleStreamCount = 0;
    private int subtitleStreamIndex = 0;

    private boolean seekPending = false;
    private int subtitleLength = 0;

    private long lastSubtitlePtsMs = -1;
    private long seekTargetMs = -1;

    public SubtitleDecoder(FxPlayer player, TitleHost listener, String url, double frameRate) {
        super(player, listener, frameRate);

        // A non-internal or null URL passes -1 as the stream index to FFSubtitleCodec.
        if (url != null && InternalUrl.isInternalId(url)) {
            subtitleStreamIndex = InternalUrl.parseInternalIndex(url);
        } else {
            subtitleStreamIndex = -1;
        }

        Logger.logDebug(tag, "FFSubtitleDecoder() : idx = " + String.format("%d", subtitleStreamIndex));
    }

    @Override
    public void seek(long seekPosition) {
        showText("");
        // seekPosition is in microseconds, but seekTargetMs stores milliseconds. For example,
        // 5,000,000 stores 5000. A seek that arrives while another is pending is dropped. -1
        // stands for no target, so a seek back to 0 is taken.
        if (!seekPending && seekTargetMs != seekPosition/1000) {
            seekPending = true;
            seekTargetMs = seekPosition/1000;
        }
    }

    @Override
    public boolean initialize() {
        Logger.logDebugDefault("FFSubtitleDecoder initialize = " + path);

        boolean ret = false;
        cancelled = false;
        subtitleCodec = new FFSubtitleCodec(path, subtitleStreamIndex);
        subtitleStreamCount = subtitleCodec.getSubtitleStreamIndexCount();

        // A file with no subtitle streams fails init and releases the codec at once.
        ret = subtitleStreamCount > 0;

        if (!ret || isCancelled()) {
            releaseCodec();
            return false;
        }

        return true;
    }

    /**
     * Afterwards both subtitleCodec and player are null. This is also called at the end of run().
     */
    public void releaseCodec() {
        showText("");
        synchronized (this) {
            Logger.logDebugDefault("FFSubtitle decoder release");

            cancel();

            if (subtitleCodec != null) {
                subtitleCodec.stop();
                subtitleCodec.destroy();
                subtitleCodec = null;
            }
            player = null;
        }
    }

    @Override
    public void run() {
        if (isCancelled()) {
            releaseCodec();
            return;
        }

        if (subtitleStreamCount <= 0) {
            releaseCodec();
            return;
        }
        subtitleCodec.start();

        // This value is the start position. It is divided by 1000 like in seek(), and a negative
        // value means no initial seek.
        long initialSeekTime = player.getStartPosition();
        Logger.logDebugDefault("FF-S Decoder initialSeekTimeUs : " + initialSeekTime);

        if (initialSeekTime >= 0) {
            seekPending = true;
            seekTargetMs = initialSeekTime/1000;
        }

        Logger.logDebugDefault("Run in SubtitleDecoder");
        try {
            while (!isCancelled()) {
                // Blocks on this monitor until notified. A cancel that arrives while waiting ends
                // the loop.
                if (player.getState() == PlaybackController.PlayerState.PAUSE) {
                    if (!isCancelled()) {
                        synchronized (this) {
                            try {
                                // Checked again under the lock the wake-up notifies on, not to
                                // miss a resume or a cancel.
                                if (player.getState() == PlaybackController.PlayerState.PAUSE && !isCancelled())
                                    wait();
                            } catch (InterruptedException e) {
                                Logger.logException(e);
                            }
                        }
                        if (isCancelled()) {
                            break;
                        }
                    }
                }

                // While seeking, subtitles do not advance; the loop re-checks every 100 ms.
                if (player.isSeeking()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Logger.logException(e);
                    }
                    continue;
                }

                if (seekPending) {
                    // seekTargetMs holds milliseconds, so dividing by 1000 gives whole seconds.
                    // The loop then waits 300 ms before reading again.
                    long seekTimeSec = seekTargetMs /1000;
                    subtitleCodec.seekToTimeSec(seekTimeSec);
                    seekPending = false;
                    seekTargetMs = -1;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Logger.logException(e);
                    }
                    continue;
                }

                if (player.getState() == PlaybackController.PlayerState.PLAY) {
                    // Both sides are in milliseconds. getCurrentPosition() is divided by 1000 to compare
                    // with the front subtitle's pts.
                    long ptsMs = player.getCurrentPosition()/1000;
                    long timestampMs = subtitleCodec.getPtsMsForSubtitleBufferFront();
                    if (timestampMs < 0) {
                        // No subtitle buffered yet
                    } else if (ptsMs < timestampMs) {
                        // Clear the shown text once it has been displayed long enough
                        if (lastSubtitlePtsMs > 0) {
                            // The timeout is 3 s, or 5 s for HTML longer than 15 chars. For
                            // example, 20-char text shown at 10000 ms clears once the position
                            // passes 15000. Resetting the length to 1 makes the next timeout 3 s.
                            long elapsedMs = ptsMs - lastSubtitlePtsMs;
                            long timeoutMs = 3000;
                            if (subtitleLength > 15) {
                                timeoutMs = 5000;
                            }
                            if (elapsedMs > timeoutMs) {
                                showText("");
                                lastSubtitlePtsMs = ptsMs;
                                subtitleLength = 1;
                            }
                        }
                    } else {
                        // Dequeuing removes the front entry. If the next one is already due, this
                        // text is dropped and the loop repeats without sleeping, so a backlog
                        // catches up. The last cue has no next one (-1) and is shown.
                        String text = subtitleCodec.dequeueSubtitleFrameText();
                        long nextMs = subtitleCodec.getPtsMsForSubtitleBufferFront();
                        if (nextMs >= 0 && ptsMs >= nextMs) {
                            // Next subtitle is already due, skip this one
                            continue;
                        }
                        if (listener != null && text != null) {
                            lastSubtitlePtsMs = timestampMs;
                            // Strips {...} tags, turns newlines and literal \N into <br />, and
                            // drops a single trailing break (6 is the length of "<br />").
                            String strippedText = text.replaceAll("\\{.*?\\}", "");
                            String html = strippedText.replace("\n", "<br />").replace("\\N", "<br />");
                            int idx = html.lastIndexOf("<br />");
                            if (idx >= 0 && idx == html.length() - 6) {
                                html = html.substring(0, idx);
                            }
                            // This length counts markup and picks the clear timeout above.
                            subtitleLength = html.length();

                            Spanned span = Html.fromHtml(html);
                            showText(span);
                        }
                    }

                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Logger.logException(e);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        releaseCodec();
    }

    @Override
    public void selectTrack(String url) {
        if (url == null || !InternalUrl.isInternalId(url)) return;

        if (subtitleCodec != null) {
            // Switching only happens while a codec exists; otherwise the url is ignored.
            subtitleStreamIndex = InternalUrl.parseInternalIndex(url);
            subtitleCodec.changeSubtitleStreamIndex(subtitleStreamIndex);
        }
    }

    @Override
    public boolean isFinished() {
        // Always reports finished.
        return true;
    }
}
