/*
 * Connects system audio focus to a PlayerControl. requestFocus asks for music-stream focus and
 * pauses the player if the request is refused. onAudioFocusChange pauses on any loss and resumes
 * on gain only when that loss interrupted active playback. abandonFocus gives focus back and drops
 * the player, and pausedByFocus carries state from a loss callback to the later gain.
 */
package tv.renlera.fxconverter.manager;

import android.content.Context;
import android.media.AudioManager;

import tv.renlera.fxconverter.ad.PlayerControl;

public class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {

    private PlayerControl player;
    /**
     * True only when a focus loss paused a player that was in PLAY, so a gain never resumes
     * playback the user paused.
     */
    private boolean pausedByFocus;


    public AudioFocusHandler(PlayerControl player) {
        this.player = player;
    }


    public void abandonFocus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }

        // Later callbacks see a null player and do nothing, and nothing here sets a new player.
        player = null;
    }

    public void requestFocus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            int audioFocusResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            // Only an outright refusal pauses; a granted request leaves playback as it is.
            if ((audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED) && (player != null)) {
                player.pause();
            }
        }
    }


    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Ducking is handled like a full loss: the player is paused, not made quieter.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null) {
                    // Read before pause(), so it reflects the state at the moment of loss; a
                    // second loss while the player no longer reports PLAY overwrites the flag with
                    // false.
                    pausedByFocus = player.getState() == PlaybackController.PlayerState.PLAY;
                    player.pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                if (pausedByFocus) {
                    if (player != null) {
                        player.play();
                    }
                    pausedByFocus = false;
                }
                break;
        }
    }
}
