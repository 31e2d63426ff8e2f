/*
 * Shows a subtitle chooser when the button is tapped and switches the player's subtitle track. A
 * tap reads the track list and current subtitle path from the bound view model's fxPlayer, labels
 * each entry, and opens a single-choice dialog. Picking a different entry sets the track and seeks
 * back to the playback position. bind must run first so uiContext is set, and every metadata
 * emission closes an open dialog. An empty track list shows a toast instead.
 */
package tv.renlera.fxconverter.view.component

import android.content.Context
import android.icu.util.ULocale
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import java.io.File
import rx.subscriptions.CompositeSubscription
import tv.renlera.fxconverter.MyApplication
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.util.InternalUrl
import tv.renlera.fxconverter.util.addTo
import tv.renlera.fxconverter.util.setImmersiveMode
import tv.renlera.fxconverter.view.FxPlayerViewModel
import tv.renlera.fxconverter.view.UiContextAware

class SubtitleButton : AppCompatImageView, UiContextAware {
    override var uiContext: FxPlayerViewModel? = null
    /**
     * Holds the open chooser so metadata emissions and the quick-setting link can dismiss it; each
     * tap replaces it, and dismissing it does not clear it.
     */
    private var dialog: AlertDialog? = null
    override val subscriptions = CompositeSubscription()

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setOnClickListener {
            // closeAdClicks is sent before the chooser is built, even when there are no tracks and
            // only a toast follows.
            uiContext?.closeAdClicks?.onNext(Unit)
            showSubtitleDialog()
        }
    }


    override fun bind(uiContext: FxPlayerViewModel) {
        super<UiContextAware>.bind(uiContext)
        // Any open chooser is dismissed on each emission, because its list and checked item were
        // read from the player when it was tapped.
        uiContext.metadata.subscribe {
            dialog?.dismiss()
        }.addTo(subscriptions)
    }

    @CallSuper
    override fun unbind() {
        super<UiContextAware>.unbind()
    }

    private fun showSubtitleDialog() {
        (uiContext?.fxPlayer
                ?: return).let {
            val titleView = LayoutInflater.from(context).inflate(R.layout.layout_subtitle_chooser_title, null)
            val tracks = it.subtitleList
            // This is -1 when the current path is not in the list; then no entry starts checked
            // and any pick counts as a change.
            val selectedTrack = tracks.indexOf(it.subtitlePath)
            if(tracks.size > 0) {
                val trackNames = tracks.mapTo(ArrayList(), {
                    // Internal ids are labelled with the display name of their extracted language,
                    // using the platform ULocale from API 24 (N) and the ICU4J class below that;
                    // anything else is treated as a path and shown by its file name.
                    if (InternalUrl.isInternalId(it)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            ULocale(InternalUrl.extractLanguage(it)).displayName
                        } else {
                            com.ibm.icu.util.ULocale(InternalUrl.extractLanguage(it)).displayName
                        }
                    } else {
                        File(it).name
                    }
                })
                // fall back to the default dialog style if the custom one fails
                try {
                    dialog = AlertDialog.Builder(this.context, R.style.AlertDialogCustom)
                            .setCustomTitle(titleView)
                            .setSingleChoiceItems(trackNames.toTypedArray(), selectedTrack) { dialog, which ->
                                if (selectedTrack != which) {
                                    // currentPosition is read when the item is tapped, not when
                                    // the dialog opened.
                                    onTrackChosen(which, it.currentPosition)
                                }
                                dialog.dismiss()
                            }
                            .setOnDismissListener { context.setImmersiveMode() }
                            .show()
                } catch (e: Exception) {
                    // Same chooser without the custom style, still stored in dialog so the other
                    // dismissal paths keep working.
                    dialog = AlertDialog.Builder(this.context)
                            .setCustomTitle(titleView)
                            .setSingleChoiceItems(trackNames.toTypedArray(), selectedTrack) { dialog, which ->
                                if (selectedTrack != which) {
                                    onTrackChosen(which, it.currentPosition)
                                }
                                dialog.dismiss()
                            }
                            .setOnDismissListener { context.setImmersiveMode() }
                            .show()
                }
                // The quick-setting link in the custom title asks the view model to show quick
                // settings, then closes the chooser.
                titleView.findViewById<TextView>(R.id.tv_subtitle_quick_setting)
                        .setOnClickListener {
                            uiContext?.quickSettingVisible?.onNext(true)
                            dialog?.dismiss()
                        }
            }else{
                MyApplication.getInstance().showToast(context.getString(R.string.no_subtitle))
            }
        }
    }

    /**
     * The index from the dialog is never negative, so taps always pass the guard; a position of 0
     * sets the track without seeking.
     */
    private fun onTrackChosen(wantedTrack: Int, position: Long) {
        (uiContext?.fxPlayer ?: return)
                .apply {
                    if (wantedTrack > -1) {
                        this.setSubtitleTrack(wantedTrack)
                        if (position > 0) {
                            seekAndSync(position)
                        }
                    }
                }
    }
}
