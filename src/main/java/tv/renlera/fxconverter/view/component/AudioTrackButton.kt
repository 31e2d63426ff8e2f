/*
 * Image button that opens an audio-track picker for the player held by the bound view model. A tap
 * first emits on closeAdClicks. Then, if fxPlayer is present, it lists one label per track in a
 * single-choice dialog and pushes the chosen index to selectedAudioTrack. Until uiContext is set,
 * taps do nothing.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.CallSuper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.MyApplication
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.player.FxPlayer
import tv.renlera.fxconverter.util.setImmersiveMode
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class AudioTrackButton @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attributeSet, defStyleAttr), UiContextAware {
    override val subscriptions: CompositeSubscription = CompositeSubscription()
    override var uiContext: FxPlayerViewModel? = null

    init {
        setOnClickListener {
            uiContext?.let { viewModel ->
                viewModel.closeAdClicks.onNext(Unit)
                // closeAdClicks has already fired here, so a tap closes the ad overlay even when no
                // player is attached.
                val player = this.player ?: return@setOnClickListener
                // When selectedAudioTrack holds no value yet, the first row is preselected.
                val prevIndex = viewModel.selectedAudioTrack.value ?: 0
                // A count of zero or below shows a toast instead of a dialog, so the picker never
                // opens empty.
                if (player.audioTrackCount < 1) {
                    MyApplication.getInstance().showToast(getContext().getString(R.string.audio_track_fail))
                } else {
                    // Each label is formatted from the prefix string with the zero-based index.
                    // For example, a count of 3 yields labels for 0, 1 and 2, matching the index
                    // later emitted.
                    val tracks = Array(player.audioTrackCount) { index ->
                        getContext().getString(R.string.audio_track_prefix, index)
                    }
                    // Falls back to the default dialog theme if the custom one fails
                    try {
                        AlertDialog.Builder(getContext(), R.style.AlertDialogCustom)
                            .setSingleChoiceItems(tracks, prevIndex) { dialog, which ->
                                dialog.cancel()
                                dialog.dismiss()
                                // The dialog's which is the zero-based row position, so it lines
                                // up with the track index used for the labels.
                                selectTrack(which)
                            }
                            .setOnDismissListener {
                                // The dismiss listener runs whether the dialog closed by a pick or
                                // by a back press or outside tap, so immersive mode is restored in
                                // both cases.
                                getContext().setImmersiveMode()
                            }
                            .show()
                    } catch (e: Exception) {
                        AlertDialog.Builder(getContext())
                            .setSingleChoiceItems(tracks, prevIndex) { dialog, which ->
                                dialog.cancel()
                                dialog.dismiss()
                                selectTrack(which)
                            }
                            .setOnDismissListener {
                                getContext().setImmersiveMode()
                            }
                            .show()
                    }
                }
            }
        }
    }

    /**
     * Does nothing when unbound.
     */
    private fun selectTrack(index: Int) {
        uiContext?.selectedAudioTrack?.onNext(index)
    }

    /**
     * Read through uiContext on every access, so it follows whatever fxPlayer the current view
     * model holds.
     */
    private val player: FxPlayer?
        get() = uiContext?.fxPlayer

    @CallSuper
    override fun bind(uiContext: FxPlayerViewModel) {
        super.bind(uiContext)
    }

    @CallSuper
    override fun unbind() {
        super.unbind()
    }
}
