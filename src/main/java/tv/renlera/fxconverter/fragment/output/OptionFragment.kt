/*
 * Builds the conversion-options screen for one media file. The fragment reads a file path from its
 * arguments, creates a MediaOptionViewModel for it, and observes two LiveData values: srcOption
 * sets which stream radio buttons can be used, and dstOption fills the option labels and replays
 * the selected range in the player. Each option label opens a single-choice dialog that passes the
 * pick to a viewModel setter. The trimmer writes range changes back into dstOption, and both paths
 * return through the dstOption observer. The start button hands the built command to
 * ProgressFragment. Native ads are loaded in onStart, shown in onResume or when a load finishes,
 * and released in onStop, while an interstitial holds back player refreshes until it is closed.
 */
package tv.renlera.fxconverter.fragment.output

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.text.BidiFormatter
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson
import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.renlera.fxconverter.MyApplication
import tv.renlera.fxconverter.Prefs
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.ad.TitledScreen
import tv.renlera.fxconverter.activity.ConverterActivity
import tv.renlera.fxconverter.database.VideoMetadataStore
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.manager.NativeAdManager
import tv.renlera.fxconverter.manager.NativeAdPlacement
import tv.renlera.fxconverter.model.AdSetModel
import tv.renlera.fxconverter.model.FxNativeAd
import tv.renlera.fxconverter.model.IntersAdModel
import tv.renlera.fxconverter.model.VideoMetadata
import tv.renlera.fxconverter.service.ConverterService
import tv.renlera.fxconverter.trimmer.VideoTrimmerView
import tv.renlera.fxconverter.view.FxNativeAdLayout
import tv.renlera.fxconverter.view.PlayerLayout

/**
 * Implements TitledScreen, but only getTitle and isLoading return anything. The other hooks have
 * empty bodies. The host must be a ConverterActivity, because the action bar and the player
 * metadata are read through a cast to that class.
 */
class OptionFragment : Fragment(), TitledScreen {

    /**
     * Set in onCreate from the "filePath" argument. If there are no arguments, it stays
     * uninitialised, and the first read in onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var filePath: String
    /**
     * Created in onViewCreated. The trimmer listener and every click handler read it, so none of
     * them may fire before that point.
     */
    lateinit var viewModel: MediaOptionViewModel
    private lateinit var mContext: Context
    /**
     * Inflated in onCreateView. Every view lookup in this class goes through it, including the
     * ones in lifecycle callbacks that run after the view exists.
     */
    lateinit var rootView: View

    /**
     * Together with lastEndMillis, this is the last range sent to the player.
     * refreshPlayerIfChanged compares against it to skip replaying an unchanged range. Because
     * both start at 0, a destination range of 0..0 never starts playback.
     */
    private var lastStartMillis = 0L
    private var lastEndMillis = 0L
    /**
     * Gates refreshPlayerIfChanged. It becomes true at once when ads are blocked, when the user is
     * premium, or when the stored interstitial settings disable AdMob. Otherwise it only becomes
     * true when the interstitial is closed.
     */
    private var interstitialDone = false
    /**
     * The ad currently bound to the layout. It is destroyed before a replacement is bound and in
     * releaseAd.
     */
    private var nativeAd: FxNativeAd? = null
    /**
     * Created in onStart and destroyed and cleared in releaseAd, so each start-to-stop period
     * loads through its own manager.
     */
    private var adManager: NativeAdManager? = null
    /**
     * Wall-clock time of the last successful bind. releaseAd resets it to 0, so the next
     * obtainCachedAd sees a huge age and asks the manager again.
     */
    private var adLoadTime = 0L
    /**
     * Within this many milliseconds of a bind, obtainCachedAd returns null and the shown ad is
     * kept.
     */
    private val adMaxAgeMillis = 3000L

    /**
     * Works in two phases. onSelectRange fires while the handles move and only rewrites the three
     * labels. onSelectRangeEnd commits the range to dstOption.
     */
    private val selectionListener: VideoTrimmerView.OnTrimListener = object : VideoTrimmerView.OnTrimListener {
        override fun onSelectRange(startMillis: Long, endMillis: Long) {
            Logger.logDebugDefault("🤡 onSelectRage: startMillis=$startMillis endMillis=$endMillis")
            rootView.findViewById<TextView>(R.id.trimmerStartTimeTextView).text =
                    MediaUtils.formatDuration(startMillis, true)
            rootView.findViewById<TextView>(R.id.trimmerEndTimeTextView).text =
                    MediaUtils.formatDuration(endMillis, true)
            // Integer division truncates the result. For example, start 2500 and end 10000 give
            // 7500 / 1000 = 7.
            val durationSec = (endMillis - startMillis) / 1000L
            val durationString =
                    MediaUtils.formatDuration(durationSec, false) + " selected"
            rootView.findViewById<TextView>(R.id.trimmerSelectedTimeTextView).text =
                    durationString
        }

        override fun onSelectRangeEnd(startMillis: Long, endMillis: Long) {
            Logger.logDebugDefault("🤡 onSelectRangeEnd: startMillis=$startMillis endMillis=$endMillis")
            // If dstOption has no value yet, for example because probing has not finished, the
            // range is dropped and nothing is posted.
            val mediaInfo = viewModel.dstOption.value ?: return
            // The object held by the LiveData is changed in place and then posted again, so any
            // other holder of this reference sees the new range before the observer runs.
            mediaInfo.startMs = startMillis
            // endMs holds the end of the selection, not its length. startConversion takes the
            // length as endMs - startMs.
            mediaInfo.endMs = endMillis
            // postValue re-runs the dstOption observer, which refreshes the labels and may
            // restart the player.
            viewModel.dstOption.postValue(mediaInfo)
        }

        override fun onTrimFinished() {
            // NOP
        }
    }

    /**
     * Keeps the host context for Toasts and for the dp-to-pixel conversion of the trimmer handle
     * width.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.logDebugDefault("🌱 onCreate()")
        super.onCreate(savedInstanceState)
        // The !! throws if the arguments lack "filePath". newInstance always puts that key.
        arguments?.let { filePath = it.getString("filePath")!! }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        Logger.logDebugDefault("🌱 onCreateView()")
        // This layout holds every view looked up here: the player, the trimmer and its three time
        // labels, the option labels, the stream radio group, the start button and the ad group.
        rootView = inflater.inflate(R.layout.fragment_option_ad, container, false)
        return rootView
    }

    /**
     * Runs after onStart, so adManager already exists when ads are allowed. It shows whatever ad
     * obtainCachedAd yields, or keeps the current one if that result is null.
     */
    override fun onResume() {
        Logger.logDebugDefault("🌱 onResume()")
        super.onResume()
        rootView.findViewById<PlayerLayout>(R.id.playerLayout).onResume()

        Logger.logDebugDefault(
                "🤡 adRemoval=${NativeAdManager.isAdsBlocked} isRewarded=${NativeAdManager.isPremium}"
        )
        if (!NativeAdManager.isAdsBlocked && !NativeAdManager.isPremium) {
            val ad = obtainCachedAd()
            reloadAdView(ad)
        } else {
            // Turning ads off while the screen is hidden is handled here: the ad and its manager
            // are torn down and the ad group is hidden.
            releaseAd()
        }
    }

    /**
     * A new manager is made on each start because onStop destroys the previous one. The load
     * callback binds the first ad that arrives, which may come after onResume.
     */
    override fun onStart() {
        super.onStart()

        if (!NativeAdManager.isAdsBlocked && !NativeAdManager.isPremium) {
            adManager = NativeAdManager(NativeAdPlacement.FXNATIVE_OUTPUT).also {
                // readAdSetModel returns null when no ad-set JSON is stored, and that null is
                // passed to load as is.
                it.load(MyApplication.getInstance(), readAdSetModel()) {
                    Logger.logDebugDefault("🤡 adLoaded")
                    val ad = obtainCachedAd()
                    reloadAdView(ad)
                }
            }
        }
    }

    /**
     * Releases the ads before stopping the player. The player lookup uses a safe call, while
     * releaseAd itself relies on requireView.
     */
    override fun onStop() {
        Logger.logDebugDefault("🌱 onStop()")
        super.onStop()
        releaseAd()
        rootView.findViewById<PlayerLayout>(R.id.playerLayout)?.onStop()
    }

    /**
     * Steps run in a fixed order: the interstitial decision, the action bar, the viewModel and its
     * observers, probing, trimmer set-up, the click listeners, and finally the stream radio
     * defaults. The listeners need the viewModel, and initStreamRadioGroup needs the radio
     * listener to be in place.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Logger.logDebugDefault("🌱 onViewCreated()")
        super.onViewCreated(view, savedInstanceState)
        // Blocked or premium users skip the interstitial, so player refreshes are allowed from the
        // start.
        if (NativeAdManager.isAdsBlocked || NativeAdManager.isPremium) {
            interstitialDone = true
        } else {
            // The interstitial settings are stored as JSON and parsed with Gson each time the view
            // is created. The AdMob enable flag decides whether an interstitial is requested at
            // all.
            Prefs.getString(Prefs.adInters, null)?.let { json ->
                val model = Gson().fromJson(json, IntersAdModel::class.java)
                if (model.option.admob.enable) {
                    // The interstitial is shown as soon as it loads. Closing it sets
                    // interstitialDone and replays the current range, which any earlier dstOption
                    // change could not do while the flag was false.
                    InterstitialAd(activity).also { ad ->
                        ad.adUnitId = getString(R.string.admob_adunit_id_interstitial_video_list)
                        ad.loadAd(AdRequest.Builder().build())
                        ad.adListener =
                                object : AdListener() {
                                    override fun onAdLoaded() {
                                        ad.show()
                                    }

                                    override fun onAdClosed() {
                                        setInterstitialDone(true)
                                        refreshPlayerIfChanged()
                                    }
                                }
                    }
                } else {
                    interstitialDone = true
                }
            }
        }
        // A host other than ConverterActivity throws ClassCastException here. The title is the
        // file name without its directory, for example /sdcard/a/clip.mp4 shows clip.mp4.
        val actionBar = (activity as ConverterActivity).supportActionBar
        actionBar?.let {
            it.title = File(filePath).name
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
        // Scoped to this fragment, so the same MediaOptionViewModel is returned while the fragment
        // lives. The factory passes filePath into it.
        viewModel =
                ViewModelProvider(
                                this,
                                ViewModelFactory(
                                        MyApplication(),
                                        filePath
                                )
                        )
                        .get(MediaOptionViewModel::class.java)
        // Each new source info re-derives which of the three stream buttons are enabled and
        // highlighted.
        val srcOptionObserver =
                Observer<MediaFileInfo.StreamInfo> { srcOption ->
                    setUpStreamRadioGroupAvailability(srcOption)
                }
        // Each destination change refreshes group visibility and all option labels, then may
        // replay the player if the trim range moved.
        val dstOptionObserver =
                Observer<MediaFileInfo.StreamInfo> { dstOption ->
                    setUpOptionGroupVisibility(dstOption)
                    rootView.findViewById<TextView>(R.id.containerFormatTextView).text =
                            dstOption.format
                    rootView.findViewById<TextView>(R.id.videoCodecTextView).text =
                            dstOption.videoCodec
                    rootView.findViewById<TextView>(R.id.videoSizeTextView).text =
                            dstOption.resolution
                    rootView.findViewById<TextView>(R.id.videoFrameRateTextView).text =
                            dstOption.frameRate
                    rootView.findViewById<TextView>(R.id.audioCodecTextView).text =
                            dstOption.audioCodec
                    rootView.findViewById<TextView>(R.id.audioVolumeTextView).text =
                            dstOption.volume.toString()
                    rootView.findViewById<TextView>(R.id.audioChannelTextView).text =
                            dstOption.channelLayout.toString()
                    rootView.findViewById<TextView>(R.id.audioStreamTextView).text =
                            dstOption.audioDescription.toString()
                    rootView.findViewById<TextView>(R.id.audioChannelTextView).text =
                            dstOption.channelLayout

                    // Returns without playing when the range equals the last one played. Changing
                    // a codec, for instance, does not restart playback.
                    refreshPlayerIfChanged()
                }
        // Both observers are tied to the view lifecycle, so they stop when the view is destroyed
        // and can be registered again on the next onViewCreated.
        viewModel.srcOption.observe(viewLifecycleOwner, srcOptionObserver)
        viewModel.dstOption.observe(viewLifecycleOwner, dstOptionObserver)
        // Any probe failure only shows a Toast and logs the stack trace. The screen still builds,
        // and the trimmer below then falls back to 0 durations.
        try {
            viewModel.probeMediaInfo()
        } catch (e: Exception) {
            Toast.makeText(mContext, "Init Error", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
        // Everything inside runs on the main thread. srcOption is read at that moment, so if
        // probing has not finished, the durations and labels fall back to 0.
        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.Main) {
                // The source end time serves as both the whole video length and the longest
                // allowed selection. The shortest selection is 1000 ms, the strip shows 8 frames,
                // and the handles are 8 dp wide.
                rootView.findViewById<VideoTrimmerView>(R.id.videoTrimmerView)
                        .setVideoFile(File(filePath))
                        .setVideoDuration(viewModel.srcOption.value?.endMs ?: 0L)
                        .setMaxDuration(viewModel.srcOption.value?.endMs ?: 0L)
                        .setMinDuration(1000L)
                        .setFrameCount(8)
                        .setHandleWidth(MediaUtils.dpToPx(mContext, 8F))
                        .setOnTrimListener(selectionListener)
                        .build()
                // These labels start at the full source range, before any trim is made.
                rootView.findViewById<TextView>(R.id.trimmerStartTimeTextView).text =
                        MediaUtils.formatDuration(
                                viewModel.srcOption.value?.startMs ?: 0L
                        )
                rootView.findViewById<TextView>(R.id.trimmerEndTimeTextView).text =
                        MediaUtils.formatDuration(
                                viewModel.srcOption.value?.endMs ?: 0L
                        )
                // The initial selected time is the source endMs, so with endMs 90000 the label
                // shows the formatted 90000 ms.
                val duration = viewModel.srcOption.value?.endMs ?: 0L
                val selectedTime = MediaUtils.formatDuration(duration)
                // unicodeWrap keeps the time text in its own order when it is inserted into a
                // right-to-left template string.
                val bidiFormatter = BidiFormatter.getInstance()
                val durationString =
                        String.format(
                                getString(R.string.time_selected),
                                bidiFormatter.unicodeWrap(selectedTime)
                        )
                rootView.findViewById<TextView>(R.id.trimmerSelectedTimeTextView).text =
                        durationString
            }
        }
        // The listeners are installed only after viewModel is assigned, because each one reads it
        // when triggered.
        setUpStreamRadioGroupListener()
        setUpContainerFormatClick()
        setUpVideoCodecClick()
        setUpVideoSizeClick()
        setUpVideoFrameRateClick()
        setUpAudioCodecClick()
        setUpAudioVolumeClick()
        setUpAudioChannelClick()
        setUpAudioStreamClick()
        setUpStartConvertButton()
        // Called last, so its simulated click reaches the radio listener set just above.
        initStreamRadioGroup()
    }

    /**
     * The screen title is fixed, not taken from the file.
     */
    override fun getTitle(): String {
        return "Convert Options"
    }

    /**
     * This and the following empty overrides are TitledScreen hooks that do no work on this
     * screen.
     */
    override fun selectAll(selected: Boolean) {
    }

    override fun refreshAds() {
    }

    override fun deleteSelected() {
    }

    /**
     * The options screen never reports loading.
     */
    override fun isLoading(): Boolean {
        return false
    }

    override fun refreshThumbSetting() {
    }

    /**
     * Builds the viewModel with the file path; the application argument is not stored.
     */
    class ViewModelFactory(
            application: MyApplication,
            private val filePath: String
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Returns a MediaOptionViewModel for any requested class through an unchecked cast. It
            // is only asked for MediaOptionViewModel in onViewCreated.
            return MediaOptionViewModel(filePath) as T
        }
    }

    /**
     * Public setter used by the interstitial close callback.
     */
    fun setInterstitialDone(value: Boolean) {
        interstitialDone = value
    }

    /**
     * selectedTypeCode 1 shows both groups, 2 shows only video, and 3 shows only audio. Other values
     * leave visibility as it was.
     */
    private fun setUpOptionGroupVisibility(option: MediaFileInfo.StreamInfo) {
        Logger.logDebugDefault("setUpOptionGroupVisibility: ${option.selectedTypeCode}")
        when (option.selectedTypeCode) {
            1 -> {
                rootView.findViewById<LinearLayout>(R.id.videoOptionGroup).visibility =
                        View.VISIBLE
                rootView.findViewById<LinearLayout>(R.id.audioOptionGroup).visibility =
                        View.VISIBLE
            }
            2 -> {
                rootView.findViewById<LinearLayout>(R.id.videoOptionGroup).visibility =
                        View.VISIBLE
                rootView.findViewById<LinearLayout>(R.id.audioOptionGroup).visibility =
                        View.GONE
            }
            3 -> {
                rootView.findViewById<LinearLayout>(R.id.videoOptionGroup).visibility =
                        View.GONE
                rootView.findViewById<LinearLayout>(R.id.audioOptionGroup).visibility =
                        View.VISIBLE
            }
        }
    }

    /**
     * First disables all three stream buttons and clears their highlights, then enables buttons by
     * source typeCode. Code 1 enables all three and highlights "all". Code 2 enables and checks
     * only video. Code 3 enables and highlights only audio without checking it. Any other code
     * leaves all three disabled.
     */
    private fun setUpStreamRadioGroupAvailability(option: MediaFileInfo.StreamInfo) {
        Logger.logDebugDefault("setUpStreamRadioGroupAvailability")
        rootView.findViewById<RadioButton>(R.id.allStreamRadioButton).isEnabled = false
        rootView.findViewById<RadioButton>(R.id.videoStreamRadioButton).isEnabled = false
        rootView.findViewById<RadioButton>(R.id.audioStreamRadioButton).isEnabled = false
        rootView.findViewById<RadioButton>(R.id.allStreamRadioButton).background = null
        rootView.findViewById<RadioButton>(R.id.videoStreamRadioButton).background = null
        rootView.findViewById<RadioButton>(R.id.audioStreamRadioButton).background = null

        when (option.typeCode) {
            1 -> {
                rootView.findViewById<RadioButton>(R.id.allStreamRadioButton).isEnabled =
                        true
                rootView.findViewById<RadioButton>(R.id.allStreamRadioButton)
                        .setBackgroundResource(R.drawable.shape_rounded_rectangle_gray)
                rootView.findViewById<RadioButton>(R.id.videoStreamRadioButton).isEnabled =
                        true
                rootView.findViewById<RadioButton>(R.id.audioStreamRadioButton).isEnabled =
                        true
            }
            2 -> {
                rootView.findViewById<RadioButton>(R.id.videoStreamRadioButton).isEnabled =
                        true
                rootView.findViewById<RadioButton>(R.id.videoStreamRadioButton)
                        .setBackgroundResource(R.drawable.shape_rounded_rectangle_gray)
                // If video was not already checked, checking it fires the group's change listener,
                // which sends type 2 to the viewModel.
                rootView.findViewById<RadioGroup>(R.id.streamSelectRadioGroup)
                        .findViewById<RadioButton>(R.id.videoStreamRadioButton)
                        .isChecked = true
            }
            3 -> {
                rootView.findViewById<RadioButton>(R.id.audioStreamRadioButton).isEnabled =
                        true
                rootView.findViewById<RadioButton>(R.id.audioStreamRadioButton)
                        .setBackgroundResource(R.drawable.shape_rounded_rectangle_gray)
            }
        }
    }

    /**
     * Maps the checked button to a stream type code (1 all, 2 video, 3 audio), tells the
     * viewModel, and moves the gray highlight to that button after clearing all three.
     */
    private fun setUpStreamRadioGroupListener() {
        Logger.logDebugDefault("setUpStreamRadioGroupListener")
        rootView.findViewById<RadioGroup>(R.id.streamSelectRadioGroup)
                .setOnCheckedChangeListener { radioGroup, id ->
                    rootView.findViewById<RadioButton>(R.id.allStreamRadioButton)
                            .background = null
                    rootView.findViewById<RadioButton>(R.id.videoStreamRadioButton)
                            .background = null
                    rootView.findViewById<RadioButton>(R.id.audioStreamRadioButton)
                            .background = null
                    when (id) {
                        // The branches compare the checked id with each button's id. An id
                        // matching none of them, such as -1 after a cleared check, leaves every
                        // highlight cleared and the viewModel untouched.
                        rootView.findViewById<RadioButton>(R.id.allStreamRadioButton).id -> {
                            viewModel.onStreamTypeChanged(1)
                            rootView.findViewById<RadioButton>(R.id.allStreamRadioButton)
                                    .setBackgroundResource(
                                            R.drawable.shape_rounded_rectangle_gray
                                    )
                        }
                        rootView.findViewById<RadioButton>(R.id.videoStreamRadioButton).id -> {
                            viewModel.onStreamTypeChanged(2)
                            rootView.findViewById<RadioButton>(
                                            R.id.videoStreamRadioButton
                                    )
                                    .setBackgroundResource(
                                            R.drawable.shape_rounded_rectangle_gray
                                    )
                        }
                        rootView.findViewById<RadioButton>(R.id.audioStreamRadioButton).id -> {
                            viewModel.onStreamTypeChanged(3)
                            rootView.findViewById<RadioButton>(
                                            R.id.audioStreamRadioButton
                                    )
                                    .setBackgroundResource(
                                            R.drawable.shape_rounded_rectangle_gray
                                    )
                        }
                    }
                }
    }

    /**
     * Plays only when dstOption has a value, the interstitial is done, and the range differs from
     * the last one played. For example, with the last range 0..0 and a destination of 0..60000, it
     * plays and stores 0..60000, and a repeat call with the same range does nothing.
     */
    private fun refreshPlayerIfChanged() {
        val info = viewModel.dstOption.value
        if (info != null && interstitialDone &&
                (lastStartMillis != info.startMs || lastEndMillis != info.endMs)) {
            // The range is recorded before the metadata check, so a host without metadata still
            // marks this range as handled and will not retry it.
            lastStartMillis = info.startMs
            lastEndMillis = info.endMs
            // Playback uses the metadata held by the host activity, not anything from the
            // viewModel.
            val metadata = (activity as ConverterActivity).videoMetadata
            if (metadata != null) {
                Logger.logDebugDefault(
                        "🤡 플레이어 재생: isPlayState=${rootView.findViewById<PlayerLayout>(R.id.playerLayout).isPlaying()}"
                )
                // The audio track index passed to the player is always 0, whatever track is chosen
                // for output.
                updatePlayerMetadata(metadata, 0, info.startMs, info.endMs)
            }
        }
    }

    /**
     * Opens a Realm instance, hands the player either a detached copy or the given unmanaged
     * object, then closes the instance. The copy is taken before close because a managed object
     * cannot be read once its Realm is closed.
     */
    private fun updatePlayerMetadata(
            metadata: VideoMetadata,
            audioIndex: Int,
            startMs: Long,
            endMs: Long
    ) {
        val realm = VideoMetadataStore.getRealm()
        // Player needs a detached copy when the metadata is still bound to Realm
        val unmanagedData = if (metadata.isManaged) realm.copyFromRealm(metadata) else metadata
        requireView().findViewById<PlayerLayout>(R.id.playerLayout)
                .playFromPosition(unmanagedData, audioIndex, startMs, endMs)
        realm.close()
    }

    /**
     * Returns silently if either source or destination info is missing. Otherwise it builds the
     * command and replaces the container with ProgressFragment, passing the source path, output
     * path, length, command list and a command id.
     */
    private fun startConversion() {
        val srcInfo = viewModel.srcOption.value ?: return
        val dstInfo = viewModel.dstOption.value ?: return
        val command = viewModel.buildCommand()
        val fragment = ProgressFragment()
        val tx = parentFragmentManager.beginTransaction()
        // The length of the selection, not its end. For example, startMs 5000 and endMs 65000 give
        // 60000.
        val durationMs = dstInfo.endMs - dstInfo.startMs
        tx.replace(
                        R.id.fragmentContainer,
                        fragment.also {
                            it.arguments =
                                    Bundle().also { extras ->
                                        extras.putString("filePathSrc", srcInfo.filePath)
                                        extras.putString(
                                                "filePathDst",
                                                viewModel.outputPath
                                        )
                                        extras.putLong("durationDst", durationMs)
                                        extras.putStringArrayList(
                                                "command",
                                                ArrayList(command)
                                        )
                                        // The id is the current time in milliseconds as text, so
                                        // two starts in the same millisecond would share an id.
                                        extras.putString(
                                                "commandId",
                                                System.currentTimeMillis()
                                                        .toString()
                                        )
                                    }
                        }
                )
                .commit()
    }

    /**
     * Checks run in order: no changed option shows a short Toast; a conversion already running in
     * ConverterService shows a long Toast; only then does conversion start.
     */
    private fun setUpStartConvertButton() {
        rootView.findViewById<Button>(R.id.startConvertButton).setOnClickListener {
            when {
                !viewModel.isOptionChanged -> {
                    Toast.makeText(mContext, "No Changed Option", Toast.LENGTH_SHORT).show()
                }
                ConverterService.isConverting -> {
                    Toast.makeText(
                                    mContext,
                                    "Converting is on progress",
                                    Toast.LENGTH_LONG
                            )
                            .show()
                }
                else -> {
                    startConversion()
                }
            }
        }
    }

    /**
     * All option dialogs follow this pattern: read the current destination, list the choices,
     * preselect the current value, pass the pick to a viewModel setter, and close. Format choices
     * depend on the selected stream type code, and nothing happens while dstOption has no value.
     */
    private fun setUpContainerFormatClick() {
        rootView.findViewById<TextView>(R.id.containerFormatTextView).setOnClickListener { v ->
            viewModel.dstOption.value?.let { mediaInfo ->
                val formatOptions =
                        viewModel.getFormatNames(mediaInfo.selectedTypeCode)
                                .toTypedArray()
                // indexOf gives -1 when the current format is not in the list, and the dialog then
                // opens with no item checked.
                val index = formatOptions.indexOf(mediaInfo.format)
                // Declared before the builder so the item-click lambda can dismiss the dialog that
                // is only created afterwards.
                var alertDialog: AlertDialog? = null
                val builder: AlertDialog.Builder = AlertDialog.Builder(v.context)
                builder.setTitle("Choose a Format.")
                builder.setSingleChoiceItems(formatOptions, index) { dialog, which ->
                    val value = formatOptions[which]
                    // A value the setter rejects with IllegalArgumentException is only logged, and
                    // the dialog still closes.
                    try {
                        viewModel.setFormat(value)
                    } catch (e: IllegalArgumentException) {
                        Logger.logErrorDefault("Error: which=$which, value=$value")
                    }
                    alertDialog?.dismiss()
                }
                alertDialog = builder.create()
                alertDialog?.show()
            }
        }
    }

    /**
     * Codec choices are looked up for the current container format, so changing the format can
     * change this list.
     */
    private fun setUpVideoCodecClick() {
        rootView.findViewById<TextView>(R.id.videoCodecTextView).setOnClickListener { v ->
            viewModel.dstOption.value?.let { mediaInfo ->
                val codecOptions =
                        viewModel.getVideoOptions(mediaInfo.format)
                                .toTypedArray()
                val index = codecOptions.indexOf(mediaInfo.videoCodec)
                var alertDialog: AlertDialog? = null
                val builder: AlertDialog.Builder = AlertDialog.Builder(v.context)
                builder.setTitle("Choose a Codec.")
                builder.setSingleChoiceItems(codecOptions, index) { dialog, which ->
                    val value = codecOptions[which]
                    try {
                        viewModel.setVideoCodec(value)
                    } catch (e: IllegalArgumentException) {
                        Logger.logErrorDefault("Error: which=$which, value=$value")
                    }
                    alertDialog?.dismiss()
                }
                alertDialog = builder.create()
                alertDialog?.show()
            }
        }
    }

    /**
     * Does nothing when the destination has no resolution. Otherwise the size list does not depend
     * on format.
     */
    private fun setUpVideoSizeClick() {
        rootView.findViewById<TextView>(R.id.videoSizeTextView).setOnClickListener { v ->
            viewModel.dstOption.value?.let { mediaInfo ->
                if (mediaInfo.resolution != null) {
                    val sizeOptions = viewModel.getVideoSizeOptions().toTypedArray()
                    val index = sizeOptions.indexOf(mediaInfo.resolution)
                    var alertDialog: AlertDialog? = null
                    val builder: AlertDialog.Builder = AlertDialog.Builder(v.context)
                    builder.setTitle("Choose a Size.")
                    builder.setSingleChoiceItems(sizeOptions, index) { dialog, which ->
                        val value = sizeOptions[which]
                        try {
                            viewModel.setVideoSize(value)
                        } catch (e: IllegalArgumentException) {
                            Logger.logErrorDefault("Error: which=$which, value=$value")
                        }
                        alertDialog?.dismiss()
                    }
                    alertDialog = builder.create()
                    alertDialog?.show()
                }
            }
        }
    }

    /**
     * Does nothing when the destination has no frame rate. The rate list is fetched without any
     * argument.
     */
    private fun setUpVideoFrameRateClick() {
        rootView.findViewById<TextView>(R.id.videoFrameRateTextView).setOnClickListener { v ->
            viewModel.dstOption.value?.let { mediaInfo ->
                if (mediaInfo.frameRate != null) {
                    val rateOptions = viewModel.getFrameRateOptions().toTypedArray()
                    val index = rateOptions.indexOf(mediaInfo.frameRate)
                    var alertDialog: AlertDialog? = null
                    val builder: AlertDialog.Builder = AlertDialog.Builder(v.context)
                    builder.setTitle("Choose a Frame Rate.")
                    builder.setSingleChoiceItems(rateOptions, index) { dialog, which ->
                        val value = rateOptions[which]
                        try {
                            viewModel.setFrameRate(value)
                        } catch (e: IllegalArgumentException) {
                            Logger.logErrorDefault("Error: which=$which, value=$value")
                        }
                        alertDialog?.dismiss()
                    }
                    alertDialog = builder.create()
                    alertDialog?.show()
                }
            }
        }
    }

    /**
     * Audio codec choices, like video codecs, are looked up for the current container format.
     */
    private fun setUpAudioCodecClick() {
        rootView.findViewById<TextView>(R.id.audioCodecTextView).setOnClickListener { v ->
            viewModel.dstOption.value?.let { mediaInfo ->
                val codecOptions =
                        viewModel.getAudioOptions(mediaInfo.format)
                                .toTypedArray()
                val index = codecOptions.indexOf(mediaInfo.audioCodec)
                var alertDialog: AlertDialog? = null
                val builder: AlertDialog.Builder = AlertDialog.Builder(v.context)
                builder.setTitle("Choose a Codec.")
                builder.setSingleChoiceItems(codecOptions, index) { dialog, which ->
                    val value = codecOptions[which]
                    try {
                        viewModel.setAudioCodec(value)
                    } catch (e: IllegalArgumentException) {
                        Logger.logErrorDefault("Error: which=$which, value=$value")
                    }
                    alertDialog?.dismiss()
                }
                alertDialog = builder.create()
                alertDialog?.show()
            }
        }
    }

    /**
     * Offers the volume choices and sends the pick back to setVolume as text.
     */
    private fun setUpAudioVolumeClick() {
        rootView.findViewById<TextView>(R.id.audioVolumeTextView).setOnClickListener { v ->
            viewModel.dstOption.value?.let { mediaInfo ->
                val volumeOptions = viewModel.getVolumeOptions().toTypedArray()
                // The volume is matched against the options as text.
                val index = volumeOptions.indexOf(mediaInfo.volume.toString())
                var alertDialog: AlertDialog? = null
                val builder: AlertDialog.Builder = AlertDialog.Builder(v.context)
                builder.setTitle("Choose a Volume(%).")
                builder.setSingleChoiceItems(volumeOptions, index) { dialog, which ->
                    val value = volumeOptions[which]
                    try {
                        viewModel.setVolume(value)
                    } catch (e: IllegalArgumentException) {
                        Logger.logErrorDefault("Error: which=$which, value=$value")
                    }
                    alertDialog?.dismiss()
                }
                alertDialog = builder.create()
                alertDialog?.show()
            }
        }
    }

    /**
     * Channel choices depend on the format, and the current layout is matched by its text.
     */
    private fun setUpAudioChannelClick() {
        rootView.findViewById<TextView>(R.id.audioChannelTextView).setOnClickListener { v ->
            viewModel.dstOption.value?.let { mediaInfo ->
                val channelOptions =
                        viewModel.getChannelOptions(mediaInfo.format)
                                .toTypedArray()
                val index = channelOptions.indexOf(mediaInfo.channelLayout.toString())
                var alertDialog: AlertDialog? = null
                val builder: AlertDialog.Builder = AlertDialog.Builder(v.context)
                builder.setTitle("Choose a Channel.")
                builder.setSingleChoiceItems(channelOptions, index) { dialog, which ->
                    val value = channelOptions[which]
                    try {
                        viewModel.setChannel(value)
                    } catch (e: IllegalArgumentException) {
                        Logger.logErrorDefault("Error: which=$which, value=$value")
                    }
                    alertDialog?.dismiss()
                }
                alertDialog = builder.create()
                alertDialog?.show()
            }
        }
    }

    /**
     * Track labels come from the viewModel. A null audioDescription turns into the text "null"
     * through toString, so no track is preselected in that case.
     */
    private fun setUpAudioStreamClick() {
        rootView.findViewById<TextView>(R.id.audioStreamTextView).setOnClickListener { v ->
            viewModel.dstOption.value?.let { mediaInfo ->
                val streamOptions = viewModel.getStreamLabels().toTypedArray()
                val index = streamOptions.indexOf(mediaInfo.audioDescription.toString())
                var alertDialog: AlertDialog? = null
                val builder: AlertDialog.Builder = AlertDialog.Builder(v.context)
                builder.setTitle("Choose a Track.")
                builder.setSingleChoiceItems(streamOptions, index) { dialog, which ->
                    val value = streamOptions[which]
                    try {
                        viewModel.setAudioTrack(value)
                    } catch (e: IllegalArgumentException) {
                        Logger.logErrorDefault("Error: which=$which, value=$value")
                    }
                    alertDialog?.dismiss()
                }
                alertDialog = builder.create()
                alertDialog?.show()
            }
        }
    }

    /**
     * Only for arguments whose isVideoMode is false. It polls off the main thread for the probed
     * source, then switches to the main thread to click the audio button when the source has at
     * least one audio stream.
     */
    private fun initStreamRadioGroup() {
        val arguments = arguments
        if (arguments != null && !arguments.getBoolean("isVideoMode")) {
            CoroutineScope(Dispatchers.Default).launch {
                // Wait for the source option to be probed, giving up after the timeout
                val timeout = 5000
                var time = 0
                // The poll checks every 500 ms for up to 5000 ms, so there are at most 10 waits
                // before giving up with srcOption still null.
                while (viewModel.srcOption.value == null && time < timeout) {
                    delay(500)
                    time += 500
                }
                // If the source is still missing after the timeout, or has no audio streams,
                // nothing is selected and the radio group keeps its earlier state.
                viewModel.srcOption.value?.audioStreams?.let {
                    if (it.isNotEmpty()) {
                        // performClick checks the audio button, which fires the group listener and
                        // sends type 3 to the viewModel.
                        withContext(Dispatchers.Main) {
                            rootView.findViewById<RadioGroup>(R.id.streamSelectRadioGroup)
                                    .findViewById<RadioButton>(R.id.audioStreamRadioButton)
                                    .performClick()
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when no ad-set JSON is stored. Otherwise it returns a fresh Gson parse on each
     * call.
     */
    private fun readAdSetModel(): AdSetModel? {
        return Prefs.getString(Prefs.adset, null)?.let { Gson().fromJson(it, AdSetModel::class.java) }
    }

    /**
     * Asks the manager for an ad when the last bind is older than adMaxAgeMillis, or when the
     * difference is below 1, as with the same millisecond or a clock set back. Example: binding at
     * time t, a call at t+1500 returns null, while a call at t+4000 asks the manager. After
     * releaseAd, adLoadTime is 0, so the age is huge and the manager is asked.
     */
    private fun obtainCachedAd(): FxNativeAd? {
        val delta = System.currentTimeMillis() - adLoadTime
        if (1 > delta || adMaxAgeMillis < delta) {
            return adManager?.nextAd()
        }
        return null
    }

    /**
     * With no new ad and none shown, the ad group is hidden. With no new ad but one already shown,
     * the shown ad stays. A new ad destroys the old one and binds the AdMob or Facebook view,
     * whichever is present.
     */
    private fun reloadAdView(ad: FxNativeAd?) {
        Logger.logDebugDefault("🤡 reloadAdView()")
        if (ad == null && this.nativeAd == null) {
            requireView().findViewById<LinearLayout>(R.id.adGroup).visibility =
                    View.GONE
            return
        }
        ad?.let {
            nativeAd?.destroyAd()
            nativeAd = it
            nativeAd?.admobNativeAd?.let {
                requireView().findViewById<LinearLayout>(R.id.adGroup).visibility =
                        View.VISIBLE
                requireView().findViewById<FxNativeAdLayout>(R.id.fx_native_list_layout)
                        .bindAdmobAd(it)
                // Stamping the bind time starts the adMaxAgeMillis window in obtainCachedAd.
                adLoadTime = System.currentTimeMillis()
            }
            nativeAd?.fbNativeAd?.let {
                requireView().findViewById<LinearLayout>(R.id.adGroup).visibility =
                        View.VISIBLE
                requireView().findViewById<FxNativeAdLayout>(R.id.fx_native_list_layout)
                        .bindFacebookAd(it)
                adLoadTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Clears the ad and its manager, hides the ad group, and resets adLoadTime so the next lookup
     * after a restart asks the new manager. It uses requireView, so it must run while the view
     * exists, as it does in onResume and onStop.
     */
    private fun releaseAd() {
        nativeAd?.destroyAd()
        nativeAd = null
        adManager?.destroy()
        adManager = null
        requireView().findViewById<LinearLayout>(R.id.adGroup).visibility =
                View.GONE
        adLoadTime = 0L
    }

    companion object {
        /**
         * Writes the two arguments this class reads: "filePath" in onCreate and "isVideoMode" in
         * initStreamRadioGroup.
         */
        fun newInstance(filePath: String, isVideoMode: Boolean) =
                OptionFragment().apply {
                    arguments =
                            Bundle().apply {
                                putString("filePath", filePath)
                                putBoolean("isVideoMode", isVideoMode)
                            }
                }
    }

}
