/*
 * Screen side of playback: it extends PlaybackController.PlaybackListener, supplies the view that
 * frames render into, and receives notices about frames, audio fallback, render size, seeks,
 * errors and metadata.
 */
package tv.renlera.fxconverter.ad;

import android.view.View;

import tv.renlera.fxconverter.manager.PlaybackController;
import tv.renlera.fxconverter.model.VideoMetadata;

public interface PlaybackView extends PlaybackController.PlaybackListener {
    View getRenderView();
    void onFirstFrame();
    void onFallbackAudio();
    void onRenderSizeChanged(int width, int height, int rotation, boolean flip);
    boolean onSeekComplete(long position, boolean fromTouchMove);
    void showError(String detailMessage);

    void bindMetadata(VideoMetadata currentMetaData);
}
