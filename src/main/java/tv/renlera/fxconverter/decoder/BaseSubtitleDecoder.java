/*
 * Base for subtitle decoder threads. It holds the media path and frame rate taken from the player,
 * the cue lookup state that subclasses advance, and a cancel flag that the worker loop checks.
 * Text reaches the listener by a post to the main looper, which reads the listener again when it
 * runs, so a cancel() that nulls it stops updates that are already queued.
 */
package tv.renlera.fxconverter.decoder;

import android.os.Handler;
import android.os.Looper;

import tv.renlera.fxconverter.ad.PlayerControl;
import tv.renlera.fxconverter.ad.TitleHost;
import tv.renlera.fxconverter.player.FxPlayer;

public abstract class BaseSubtitleDecoder extends Thread {
    protected String tag = "SubtitleDecoder";
    String path;
    protected PlayerControl player;
    TitleHost listener = null;
    int lastIndex = 0;
    double lastTime = 0;
    boolean textChanged = false;
    /**
     * The flag is written by cancel() on one thread and read by the decoder loop on another, so
     * volatile makes the write visible there.
     */
    volatile boolean cancelled;

    int cursor = 0;
    String currentText = "";
    double currentStart = -1;
    double frameRate = 0;

    private Handler handler = new Handler(Looper.getMainLooper());
    BaseSubtitleDecoder(FxPlayer player, TitleHost listener, double frameRate){
        this.player = player;
        this.frameRate = frameRate;
        this.path = player.getMetadata().realmGet$_fullPath();
        this.listener =listener;

        // Clears any leftover title as soon as the decoder is built; the post runs later on the
        // main thread.
        showText("");
    }

    public final void cancel() {
        listener = null;
        cancelled = true;
    }

    void showText(final CharSequence text) {
        handler.post(() -> {
            // Reads the listener once, so a cancel() between the null check and the call cannot
            // null it mid-use.
            TitleHost current = listener;
            if (current != null)
                current.setTitle(text);
        });
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public abstract void seek(final long startPosition);

    public abstract void selectTrack(final String url);

    public abstract boolean initialize();

    public abstract boolean isFinished();
}
