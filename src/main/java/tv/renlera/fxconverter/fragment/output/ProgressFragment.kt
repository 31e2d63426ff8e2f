/*
 * Shows the progress of one conversion run by ConverterService and switches a single bottom button
 * between started, stop, stopped and completed states. onCreate reads the arguments and starts the
 * conversion when a command list is supplied. Each onResume launches a monitor coroutine on its
 * own single thread, which polls the service's shared progress fields every 100 ms and posts view
 * updates to the main thread; onStop cancels it. After the stop dialog is confirmed,
 * onDialogPositiveClick asks the service to stop and waits for it. Interstitial and banner ads
 * load only when stored JSON config enables them.
 */
package tv.renlera.fxconverter.fragment.output

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext

import kotlin.math.floor

import tv.renlera.fxconverter.HomeActivity
import tv.renlera.fxconverter.Prefs
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.activity.ConverterActivity
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.manager.NativeAdManager
import tv.renlera.fxconverter.model.AdSetModel
import tv.renlera.fxconverter.model.IntersAdModel
import tv.renlera.fxconverter.service.ConverterService

class ProgressFragment : Fragment() {
    private lateinit var rootView: View
    /**
     * Destination path, or empty when the argument is absent; used for the action bar title and
     * for the output intent.
     */
    private lateinit var filePathDst: String
    /**
     * Compared against ConverterService.commandId so this fragment reacts only to its own run; it
     * is assigned only when arguments are present.
     */
    private lateinit var commandId: String
    /**
     * Created once per fragment and shown again on every stop click.
     */
    private val stopDialog = ConfirmStopDialogFragment()
    /**
     * The current monitor; it is replaced on each resume and cancelled on stop, failure, stall
     * timeout or a confirmed stop.
     */
    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.logDebugDefault("\uD83C\uDF31 onCreate(): cid=${arguments?.getString("commandId")}")

        super.onCreate(savedInstanceState)
        arguments?.also { bundle ->
            filePathDst = bundle.getString("filePathDst") ?: ""
            // The !! throws if the commandId argument is missing.
            commandId = bundle.getString("commandId")!!
            val command = bundle.getStringArrayList("command")

            // Without a command list nothing is started, and the fragment only watches a run whose
            // id matches.
            if (command != null) {
                val duration = bundle.getLong("durationDst")
                ConverterService.startConversion(
                    context!!,
                    filePathDst,
                    duration,
                    command,
                    commandId
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Logger.logDebugDefault("\uD83C\uDF31 onCreateView()")

        (activity as ConverterActivity).supportActionBar?.apply {
            title = File(filePathDst).name
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        rootView = inflater.inflate(R.layout.fragment_convert_progress, container, false)

        // Blocked-ads or premium state skips both the interstitial and the banner.
        if (!NativeAdManager.isAdsBlocked && !NativeAdManager.isPremium) {

            //インタースティシャル広告を表示
            val intersAdModel =
                Prefs.getString(Prefs.adInters, null)?.let {
                    Gson().fromJson(it, IntersAdModel::class.java)
                }
            // InterstitialAdListener shows the ad as soon as it finishes loading.
            if (intersAdModel != null && intersAdModel.progress.admob.enable) {
                val interstitialAd = InterstitialAd(context).apply {
                    adUnitId =
                        getString(R.string.admob_adunit_id_interstitial_convert_progress)
                    loadAd(AdRequest.Builder().build())
                }
                interstitialAd.adListener = InterstitialAdListener(interstitialAd)
            }

            //バナー広告を表示
            val adsModel =
                Prefs.getString(Prefs.adset, null)?.let {
                    Gson().fromJson(it, AdSetModel::class.java)
                }
            // With no stored adset config the banner is neither loaded nor hidden; with admob
            // disabled it is hidden.
            if (adsModel != null) {
                if (adsModel.progress.admob.enable) {
                    rootView.findViewById<AdView>(R.id.adView)
                        .loadAd(AdRequest.Builder().build())
                } else {
                    rootView.findViewById<AdView>(R.id.adView).visibility = View.GONE
                }
            }
        }

        return rootView
    }

    override fun onResume() {
        Logger.logDebugDefault("\uD83C\uDF31 onResume(): fragment cid=$commandId %=${rootView.findViewById<ProgressBar>(R.id.convertProgressBar).progress} / service cid=${ConverterService.commandId} %=${ConverterService.progressPercent}")

        super.onResume()

        // Clears progress left over from a different run before monitoring starts, so the bar does
        // not show another command's percent.
        if (commandId != ConverterService.commandId) {
            resetProgressViews()
        }

        // job is cancelled before it is replaced, so only one monitor polls at a time.
        val context = newSingleThreadContext("singleThreadContext")
        job?.cancel()
        job = CoroutineScope(context).launch {
            startMonitoring()
        }
        // The monitor's thread ends with it; the next resume makes a new one.
        job?.invokeOnCompletion { context.close() }
    }

    override fun onStop() {
        Logger.logDebugDefault("\uD83C\uDF31 onStop()")

        super.onStop()

        // Polling therefore runs only between resume and stop.
        job?.cancel()
    }

    private suspend fun startMonitoring() {
        Logger.logVerboseDefault("\uD83E\uDD21 startMonitoring():" +
                " fragment cid=$commandId %=${rootView.findViewById<ProgressBar>(R.id.convertProgressBar).progress} /" +
                " service cid=${ConverterService.commandId} %=${ConverterService.progressPercent}")

        var lastChange = System.currentTimeMillis()
        // Stall limit in ms, measured from the last time the percent changed.
        val timeout = 30000
        // lastPercent starts at 0, so the first nonzero reading counts as a change and resets the stall
        // timer.
        var lastPercent = 0f

        val delayTime = 100L
        delay(delayTime)
        // The loop ends only through cancellation, which takes effect at the delay or withContext
        // suspension points.
        while (true) {
            Logger.logVerboseDefault("\uD83E\uDD21 startMonitoring()-while:" +
                    " fragment cid=$commandId %=${rootView.findViewById<ProgressBar>(R.id.convertProgressBar).progress} /" +
                    " service cid=${ConverterService.commandId} %=${ConverterService.progressPercent}")

            // Readings that belong to another command id are ignored, and the views are left as
            // they are.
            if (commandId == ConverterService.commandId) {
                val currentPercent = ConverterService.progressPercent
                if (lastPercent != currentPercent) {
                    lastChange = System.currentTimeMillis()
                    lastPercent = currentPercent
                } else {
                    // 進捗が timeout の間変わらなければ監視を止める
                    if (System.currentTimeMillis() - lastChange > timeout) {
                        // Cancels this coroutine itself. For example, if the percent stays at 42.5
                        // for more than 30000 ms, the next suspension point ends monitoring.
                        job?.cancel()
                    }
                }

                // Truncates toward the lower whole percent, e.g. 57.9 becomes 57.
                val percent = floor(currentPercent).toInt()
                // View changes must run on the main thread, not on the monitor's thread.
                withContext(Dispatchers.Main) {
                    updateProgressViews(percent)
                }
            }

            delay(delayTime)
        }
    }

    private fun resetProgressViews() {
        rootView.findViewById<ProgressBar>(R.id.convertProgressBar).progress = 0
        rootView.findViewById<TextView>(R.id.progressPercentTextView).text = "0 %"
        Logger.logDebugDefault("\uD83E\uDD21 resetProgressViews: v.progress=${rootView.findViewById<ProgressBar>(R.id.convertProgressBar).progress}")
    }

    private fun updateProgressViews(percent: Int) {
        Logger.logVerboseDefault("\uD83E\uDD21 updateProgressViews() <- $percent")

        val text = "$percent %"

        rootView.findViewById<ProgressBar>(R.id.convertProgressBar).progress = percent
        rootView.findViewById<TextView>(R.id.progressPercentTextView).text = text

        // Order matters: cancelled wins over failed, and failed over finished. The stop branch
        // tests the service's live progressPercent, not the floored value, so a reading of 0.4
        // shows "0 %" yet already offers Stop.
        when {
            ConverterService.isCancelled -> showStoppedButtonState()
            ConverterService.isFailed -> {
                showStoppedButtonState()
                showFailureDialog()
                // Stopping the monitor here keeps the failure dialog from being shown again on the
                // next tick.
                job?.cancel()
            }
            ConverterService.isFinished -> showCompletedButton()
            ConverterService.progressPercent > 0 -> showStopButton()
            else -> showStartedButton()
        }
    }

    private fun showStartedButton() {
        val button = rootView.findViewById<Button>(R.id.bottomButton)
        button.text = getString(R.string.convert_started)
        button.setBackgroundColor(button.context.getColor(R.color.progress_stop_button_background))
        // Until progress becomes nonzero the button ignores clicks.
        button.setOnClickListener(
            NoOpClickListener
        )
    }

    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    private inner class ShowOutputClickListener(val button: Button) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Sends the destination path and command id to HomeActivity under a custom action.
            val intent = Intent(button.context, HomeActivity::class.java).apply {
                action = "tv.renlera.fxconverter.show_convert_output"
                putExtra("filePathDst", filePathDst)
                putExtra("commandId", commandId)
            }
            startActivity(intent)
        }
    }

    private fun showCompletedButton() {
        val button = rootView.findViewById<Button>(R.id.bottomButton)
        button.text = getString(R.string.convert_completed)
        button.setBackgroundColor(button.context.getColor(R.color.progress_finished_button_background))

        button.setOnClickListener(
            ShowOutputClickListener(button)
        )
    }

    private inner class StopClickListener(val button: Button) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The user's answer arrives through onDialogPositiveClick or onDialogNegativeClick.
            // Meanwhile the button switches to the stopped state at once, and the next monitor
            // tick rewrites it from the service flags if the run goes on.
            stopDialog.show(childFragmentManager, "dialog")

            button.setBackgroundColor(button.context.getColor(R.color.progress_stop_button_background))

            showStoppedButtonState()
        }
    }

    private inner class HomeClickListener(val button: Button) : View.OnClickListener {
        override fun onClick(v: View?) {
            startActivity(Intent(button.context, HomeActivity::class.java))
            // Finishes the host activity so that Back does not return to this screen.
            activity?.finish()
        }
    }

    /**
     * Keeps whatever background colour the previous state set.
     */
    private fun showStopButton() {
        val button = rootView.findViewById<Button>(R.id.bottomButton)
        button.text = getString(R.string.stop_convert)

        button.setOnClickListener(
            StopClickListener(button)
        )
    }

    private fun showStoppedButtonState() {
        val button = rootView.findViewById<Button>(R.id.bottomButton)
        button.text = getString(R.string.convert_stopped)
        button.setBackgroundColor(button.context.getColor(R.color.progress_stopped_button_background))

        button.setOnClickListener(
            HomeClickListener(button)
        )
    }

    private object DismissDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Built on the host activity; the neutral OK button only dismisses it.
     */
    private fun showFailureDialog() {
        // ダイアログを作成
        val dialog = AlertDialog.Builder(activity).create().apply {
            setTitle(getString(R.string.convert_failed))
            setMessage(getString(R.string.convert_failed_alert))
            setButton(AlertDialog.BUTTON_NEUTRAL, "OK", DismissDialogListener)
        }
        // アラートダイアログを表示します
        dialog.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Asks the service to stop, then waits for it on a coroutine that is not tied to the
     * fragment's lifecycle.
     */
    fun onDialogPositiveClick() {
        // 停止ボタンを押下したイベント
        Logger.logDebugDefault("\uD83E\uDD8A onDialogPositiveClick")

        CoroutineScope(Dispatchers.Default).launch {
            //▼ ProgressBarを表示

            withContext(Dispatchers.Main) {
                rootView.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.VISIBLE
                // The stop request is sent from the main thread, right after the loading spinner
                // is shown.
                ConverterService.stopIfRunning(context!!)
            }

            //▼ 終了待ち

            var wait = 0
            val waitLimit = 5000

            // Polls every 100 ms for up to 5000 ms, which is at most 50 checks, until the service
            // is no longer converting or reports that it was cancelled.
            while ((ConverterService.isConverting && !ConverterService.isCancelled)
                && wait < waitLimit) {
                delay(100)
                wait += 100
            }

            //▼ ProgressBarを非表示

            //念のためキャンセルも確認
            if (!ConverterService.isConverting || ConverterService.isCancelled) {
                withContext(Dispatchers.Main) {
                    rootView.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
                    job?.cancel()
                    showStoppedButtonState()
                }
            }
        }
    }

    /**
     * Only logs; the monitor later restores the button state that the stop click had changed.
     */
    fun onDialogNegativeClick() {
        // キャンセルボタンを押下したイベント
        Logger.logDebugDefault("\uD83D\uDC37 onDialogNegativeClick")
    }

    /**
     * Shows the interstitial as soon as it loads; closing it triggers nothing.
     */
    private class InterstitialAdListener(private val interstitialAd: InterstitialAd)
        : AdListener() {
        override fun onAdLoaded() {
            interstitialAd.show()
        }

        override fun onAdClosed() {
        }
    }
}
