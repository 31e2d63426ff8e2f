/*
 * Runs an ffmpeg argument list inside a started Android service and reports its progress through a
 * foreground notification and process-wide companion fields. startConversion packs the arguments
 * into a start intent. onStartCommand unpacks them and calls runCommand on a fresh worker thread.
 * runCommand resets the state, registers a statistics callback, enters the foreground and blocks
 * in FFmpeg.execute. The callback turns each reported time into a percentage and reposts
 * notification 5001 while a run is active, and the return code then picks the success, cancel or
 * failure branch; each branch goes through stopConversion, which is also what stopIfRunning's stop
 * intent triggers.
 */
package tv.renlera.fxconverter.service

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.arthenica.mobileffmpeg.Statistics
import com.arthenica.mobileffmpeg.StatisticsCallback
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import tv.renlera.fxconverter.HomeActivity
import tv.renlera.fxconverter.MyApplication
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.activity.ConverterActivity
import tv.renlera.fxconverter.fragment.output.MediaUtils
import tv.renlera.fxconverter.log.Logger

class ConverterService : Service() {
    private val binder = LocalBinder()

    /**
     * State shared between the ffmpeg callback thread, the worker thread and any caller; the flags
     * can only be written here, while commandProgress and progressPercent are publicly writable.
     */
    companion object {
        var commandId: String = ""
            private set
        // Holds "<last reported time>/<commandId>"; splitting the initial empty value on "/"
        // yields a single empty element, so both halves read as empty before any callback.
        var commandProgress: String = ""
        // A percentage of durationDst, e.g. a reported time of 30000 against a durationDst of
        // 120000 gives 25.0.
        var progressPercent: Float = 0F
        var isConverting = false
            private set
        var isFinished = false
            private set
        var isFailed = false
            private set
        var isCancelled = false
            private set


        // While a run is marked as converting, the request is dropped with only a log line.
        // durationDst must be in the same unit as the ffmpeg statistics time, since the callback
        // divides one by the other, and the extra keys must match the ones onStartCommand reads
        // back.
        fun startConversion(
            context: Context,
            filePathDst: String,
            durationDst: Long,
            commands: ArrayList<String>,
            commandId: String
        ) {
            Logger.logDebugDefault("🌱 invoke()")

            if (isConverting) {
                Logger.logDebugDefault("🤡 convert is not finished")
            } else {
                val intent = Intent(context, ConverterService::class.java).apply {
                    action = "tv.renlera.fxconverter.converter_service.ACTION_START_SERVICE"
                    putExtra("filePathDst", filePathDst)
                    putExtra("durationDst", durationDst)
                    putExtra("command", commands)
                    putExtra("commandId", commandId)
                }

                context.startService(intent)
            }
        }

        // JvmStatic makes this callable as a static method from Java. The stop intent goes through
        // startService only when the service is already running, so a stop request never creates a
        // service just to stop it.
        @JvmStatic
        fun stopIfRunning(context: Context) {
            if (isServiceRunning(context)) {
                val intent = Intent(context, ConverterService::class.java).apply {
                    action = "tv.renlera.fxconverter.converter_service.ACTION_STOP_SERVICE"
                }

                context.startService(intent)
            }
        }

        // Matches by fully qualified class name, ignoring case, against every running service the
        // ActivityManager reports.
        private fun isServiceRunning(context: Context): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            for (service: ActivityManager.RunningServiceInfo in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ConverterService::class.java.name.equals(service.service.className, ignoreCase = true)) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Carries no methods, so binding gives a client nothing beyond the connection itself.
     */
    inner class LocalBinder : Binder() {

    }

    override fun onBind(intent: Intent?): IBinder? {
        Logger.logDebugDefault("🌱 onBind()")
        return binder
    }

    override fun onCreate() {
        Logger.logDebugDefault("🌱 onCreate()")
    }

    /**
     * Clears isConverting and removes the foreground notification, but does not cancel the worker
     * coroutine, which keeps running until FFmpeg.execute returns.
     */
    override fun onDestroy() {
        Logger.logDebugDefault("🌱 onDestroy()")

        super.onDestroy()
        isConverting = false
        stopForeground(true)
        stopSelf()
    }

    /**
     * A null intent or one without an action is ignored, and unknown actions fall through;
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.logDebugDefault("🌱 onStartCommand()")
        if (intent == null || intent.action == null) {
            return START_NOT_STICKY
        }

        when (intent.action) {
            "tv.renlera.fxconverter.converter_service.ACTION_START_SERVICE" -> {
                val filePathDst = intent.extras?.getString("filePathDst")
                // Bundle.getLong yields 0 for a missing key, so its !! check in the coroutine
                // fails only when there are no extras at all, while a missing string or list fails
                // there as null.
                val durationDst = intent.extras?.getLong("durationDst")
                val commands = intent.extras?.getStringArrayList("command")
                val commandId = intent.extras?.getString("commandId")

                // Each start action creates its own single-thread context, so runCommand never
                // runs on the main thread; the thread ends with the run.
                val context = newSingleThreadContext("convertThreadContext")
                CoroutineScope(context).launch {
                    runCommand(filePathDst!!, durationDst!!, commands!!, commandId!!)
                }.invokeOnCompletion { context.close() }
            }

            "tv.renlera.fxconverter.converter_service.ACTION_STOP_SERVICE" -> {
                Logger.logDebugDefault("🤡 onStartCommand(): action_stop_service")
                stopConversion()
            }
        }

        return START_NOT_STICKY
    }

    /**
     * Creates the channel on every call; on Android O and later, re-creating an existing channel
     * id updates its name but keeps its importance, and below O there are no channels and the
     * builder's channel id is ignored.
     */
    private fun createNotificationManager(channelName: String? = null): NotificationManager {
        val name = channelName ?: "FxConverterService"
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val chan = NotificationChannel(
                "FxConverterService",
                name, NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(chan)
        }
        return notificationManager
    }

    /**
     * Mutates and returns the same builder, so fields set by an earlier call, such as the content
     * intent, stay in place when pendingIntent is null. The bar is drawn on a 0 to 100 scale from
     * the truncated percent while the text keeps two decimals, e.g. 12.5 gives a bar at 12 and the
     * text "(12.50%)"; String.format uses the default locale, so the separator may be a comma.
     */
    private fun buildProgressNotification(
        notificationBuilder: NotificationCompat.Builder,
        fileName: String,
        elapsedTimeString: String,
        progressPercent: Float,
        pendingIntent: PendingIntent?,
        onlyAlertOnce: Boolean
    ): NotificationCompat.Builder {
        val notificationLayout =
            RemoteViews(packageName, R.layout.layout_notification_convert_progress)
        notificationLayout.setTextViewText(R.id.fileNameTextView, fileName)
        notificationLayout.setTextViewText(R.id.durationDoneTextView, elapsedTimeString)
        notificationLayout.setProgressBar(
            R.id.convertProgressBar,
            100, progressPercent.toInt(), false
        )
        val progressPercentString = String.format("%.2f", progressPercent)
        notificationLayout.setTextViewText(
            R.id.percentageDoneTextView,
            "(${progressPercentString}%)"
        )

        notificationBuilder.setContentText(fileName)
        notificationBuilder.setSmallIcon(R.drawable.ic_fxc_logo)
        notificationBuilder.setLargeIcon(
            BitmapFactory.decodeResource(
                resources,
                R.mipmap.ic_launcher
            )
        )
        notificationBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        notificationBuilder.setCustomContentView(notificationLayout)
        // True keeps repeated progress updates silent; the failure branch passes false so its
        // final notice can alert again.
        notificationBuilder.setOnlyAlertOnce(onlyAlertOnce)
        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent)
        }
        notificationBuilder.priority = NotificationCompat.PRIORITY_LOW

        return notificationBuilder
    }

    /**
     * Measures wall-clock milliseconds, so it follows changes to the system clock.
     */
    private object ElapsedTime {
        fun elapsedSince(startTime: Long): Long {
            val endTime = System.currentTimeMillis()
            return endTime - startTime
        }
    }

    /**
     * Blocks its thread inside FFmpeg.execute, so it must run off the main thread as
     * onStartCommand arranges. Everything after stopConversion in the result branches still runs,
     * because stopping the service does not stop this coroutine.
     */
    suspend fun runCommand(
        filePathDst: String,
        durationDst: Long,
        commands: ArrayList<String>,
        commandId: String
    ) {
        val fileName = File(filePathDst).name

        // Both output directories are created up front, so ffmpeg can write into either.
        MediaUtils.createDirectory(MediaUtils.getVideoDirectory())
        MediaUtils.createDirectory(MediaUtils.getAudioDirectory())

        val notificationManager = createNotificationManager()
        val notificationBuilder =
            NotificationCompat.Builder(this@ConverterService, "FxConverterService")
        // Tapping the notice during a run opens ConverterActivity on its progress fragment, and
        // after success it opens HomeActivity on its output fragment; commandIdentifier appends a
        // different fixed suffix to commandId for each target.
        val progressIntent =
            Intent(MyApplication.getInstance(), ConverterActivity::class.java).apply {
                action = "tv.renlera.fxconverter.show_convert_progress"
                putExtra("fragment", "progressFragment")
                putExtra("filePathDst", filePathDst)
                putExtra("commandId", commandId)
                putExtra("commandIdentifier", "${commandId}~_~")
            }
        val outputIntent =
            Intent(MyApplication.getInstance(), HomeActivity::class.java).apply {
                action = "tv.renlera.fxconverter.show_convert_output"
                putExtra("fragment", "OutputFragment")
                putExtra("filePathDst", filePathDst)
                putExtra("commandId", commandId)
                putExtra("commandIdentifier", "${commandId}@_@")
            }

        // Both use request code 0 but differ in action and component, so Android keeps them as
        // separate PendingIntents; FLAG_CANCEL_CURRENT replaces the one left by an earlier run
        // with these extras.
        val progressPendingIntent: PendingIntent =
            PendingIntent.getActivity(
                MyApplication.getInstance(),
                0,
                progressIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )

        val outputPendingIntent: PendingIntent =
            PendingIntent.getActivity(
                MyApplication.getInstance(),
                0,
                outputIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )

        Logger.logDebugDefault("🤡 on\u200dStarted: progressPercent=${progressPercent}")
        val startTime = System.currentTimeMillis()

        // Reset before the callback is registered, so the first report of this run starts from
        // zero and not from the previous run's values.
        progressPercent = 0F
        isConverting = true
        isFinished = false
        isFailed = false
        isCancelled = false
        ConverterService.commandId = commandId

        // Config holds library-wide static settings, so this callback is the one receiving
        // statistics for the command executed below.
        Config.setLogLevel(com.arthenica.mobileffmpeg.Level.AV_LOG_INFO)
        Config.enableStatisticsCallback(object : StatisticsCallback {
            override fun apply(newStatistics: Statistics) {
                val commandRunningTimeMS = newStatistics.time

                // commandProgress is stored as "<reported value>/<commandId>" (see the assignment
                // below), so first() gives the last reported value and last() gives the command
                // id.
                val prevCommandRunningTimeMS = commandProgress.split("/").first()
                val prevCommandId = commandProgress.split("/").last()

                Logger.logVerboseDefault(
                    "🤡 onProgressed(): " +
                            "진행시간=${ElapsedTime.elapsedSince(startTime)} | " +
                            "현재 작업번호=$commandId 작업할길이=$durationDst | " +
                            "최종콜백 작업번호=$prevCommandId 작업된길이=$prevCommandRunningTimeMS | " +
                            "콜백 작업된길이=${newStatistics.time}, vframe=${newStatistics.videoFrameNumber}"
                )

                // Record progress on the first callback, for this command, or when the reported time changes
                if ((prevCommandRunningTimeMS == "" && prevCommandId == "") ||
                    prevCommandId == commandId ||
                    prevCommandRunningTimeMS != newStatistics.time.toString()
                ) {
                    // After the first report of a run, prevCommandId equals commandId, so this
                    // runs on every later report. It is skipped only when leftover progress from
                    // another command id carries the same time, e.g. "45000/a" is stored and run
                    // "b" first reports 45000.
                    commandProgress = "${newStatistics.time}/$commandId"

                    // contains matches whole elements, so "-ss" and "-to" must be separate
                    // arguments. With both present, a report past durationDst (e.g. 61000 against
                    // 60000) leaves the percentage unchanged; otherwise it may exceed 100.
                    if (commands.contains("-ss") && commands.contains("-to")) {
                        if (durationDst >= newStatistics.time) {
                            progressPercent = (newStatistics.time.toFloat() / durationDst) * 100
                        }
                    } else {
                        progressPercent = (newStatistics.time.toFloat() / durationDst) * 100
                    }
                }

                Logger.logDebugDefault("🤡 onProgressed(): progressPercent=${progressPercent} ")

                // stopConversion clears isConverting, so a report arriving after a result branch
                // has started cannot repost the progress notice over the final one.
                if (isConverting && (!isFinished && !isCancelled)) {
                    val elapsedTimeString =
                        MediaUtils.formatDuration(
                            commandRunningTimeMS.toLong(),
                            true
                        ) + "/" + MediaUtils.formatDuration(
                            durationDst,
                            true
                        )

                    buildProgressNotification(
                        notificationBuilder,
                        fileName,
                        elapsedTimeString,
                        progressPercent,
                        progressPendingIntent,
                        true
                    )
                    // Uses the same id as the foreground notification, so each update replaces it
                    // instead of adding a new one.
                    notificationManager.notify(
                        5001,
                        notificationBuilder.build()
                    )
                }
            }
        })

        // In the foreground while ffmpeg runs; each result path below stops it.
        buildProgressNotification(
            notificationBuilder,
            fileName,
            "Convert Started",
            progressPercent,
            progressPendingIntent,
            true
        )
        // Entered after the callback is registered and before execute, so the service is in the
        // foreground for the whole ffmpeg run.
        startForeground(
            5001,
            notificationBuilder.build()
        )

        // Returns 0 on success and 255 when FFmpeg.cancel stopped the run, which is how a stop
        // intent ends up in the cancel branch; any other value is treated as a failure.
        val result = FFmpeg.execute(commands.toTypedArray())

        when (result) {
            0 -> {
                Logger.logDebugDefault("🤡 on\u200dFinished!: ${progressPercent}")

                // Wait until at least 3 seconds have passed since the start
                while (ElapsedTime.elapsedSince(startTime) < 3000) {
                    Logger.logDebugDefault("waiting: ${ElapsedTime.elapsedSince(startTime)}")
                    delay(100)
                }

                // Success therefore shows at least 3.5 seconds after the start: a run ending at
                // 1.2 s waits until 3.0 s, then 0.5 s more.
                delay(500)

                // stopConversion() clears isConverting before the final flags below are set. It
                // ends the foreground first, which would otherwise take the notice below with it.
                stopConversion()

                val finishText = getString(R.string.convert_completed)
                // Shows a full bar and the completed text, and swaps the content intent to the
                // output screen.
                val notificationBuilder = buildProgressNotification(
                    notificationBuilder,
                    fileName,
                    finishText,
                    100F,
                    outputPendingIntent,
                    true
                )
                notificationManager.notify(
                    5001,
                    notificationBuilder.build()
                )

                progressPercent = 100F
                isConverting = false
                isFinished = true
                isFailed = false
                isCancelled = false
                // Only the success branch increments this count.
                MediaUtils.incrementConvertingCount()
            }

            // Flags are set before stopConversion here, and no final notice is posted, so
            // stopForeground leaves nothing on screen.
            255 -> {
                Logger.logDebugDefault("🤡 onCancelled: ${progressPercent}")
                isConverting = false
                isFinished = false
                isFailed = false
                isCancelled = true

                stopConversion()

                try {
                    // Removes the partial output; File.delete reports a missing file by returning
                    // false, so the catch sees only errors such as a security exception.
                    File(filePathDst).delete()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }

            else -> {
                Logger.logDebugDefault("🤡 onError: ${progressPercent}")

                Logger.logErrorDefault("🤡 onError command: ${commands}")

                // Wait until at least 3 seconds have passed since the start
                while (ElapsedTime.elapsedSince(startTime) < 3000) {
                    Logger.logDebugDefault("waiting: ${ElapsedTime.elapsedSince(startTime)}")
                    delay(100)
                }

                // Logs the output of the failed command at priority 4, the Android info level.
                Config.printLastCommandOutput(4)
                stopConversion()
                val finishText = getString(R.string.convert_failed_alert)
                // Keeps the last percentage and the progress intent rather than the output intent.
                val notificationBuilder = buildProgressNotification(
                    notificationBuilder,
                    fileName,
                    finishText,
                    progressPercent,
                    progressPendingIntent,
                    false
                )
                notificationManager.notify(
                    5001,
                    notificationBuilder.build()
                )

                // Failure flags are set only after the notice is posted, unlike in the cancel
                // branch.
                isConverting = false
                isFinished = false
                isFailed = true
                isCancelled = false

                try {
                    File(filePathDst).delete()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
        }
    }

    /**
     * Shared by the stop intent and every result branch. During a run, FFmpeg.cancel makes execute
     * return 255; stopForeground(true) removes the notice and stopSelf leads to onDestroy.
     */
    private fun stopConversion() {
        isConverting = false

        Logger.logDebugDefault("🤡 stopSelfImmediately")
        FFmpeg.cancel()
        stopForeground(true)
        stopSelf()
    }
}
