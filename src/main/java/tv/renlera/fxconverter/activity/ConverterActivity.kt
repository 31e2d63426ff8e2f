/*
 * Shows one step of a video conversion, chosen by the action of the launching intent: the option
 * step loads OptionFragment, the progress step loads ProgressFragment, and the output step hands
 * off to HomeActivity and closes this screen. onCreate and onNewIntent run the same dispatch, so
 * an intent delivered to a running instance swaps the fragment in the shared fragmentContainer
 * instead of opening another screen. The option step also stores the intent's VideoMetadata, which
 * showOptionFragment reads back.
 */
package tv.renlera.fxconverter.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import tv.renlera.fxconverter.HomeActivity
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.fragment.output.OptionFragment
import tv.renlera.fxconverter.fragment.output.ProgressFragment
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.model.VideoMetadata

class ConverterActivity : AdActivity() {
    /**
     * Set only by the option action; it keeps the last metadata received, and a later intent with
     * another action leaves it unchanged.
     */
    var videoMetadata: VideoMetadata? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.logDebugDefault("🌱 onCreate()")

        super.onCreate(savedInstanceState)

        // Init layout
        setContentView(R.layout.activity_converter)

        // Init actionbar
        val rootView = this@ConverterActivity.window.decorView.rootView
        this@ConverterActivity.setSupportActionBar(rootView.findViewById<View>(R.id.toolbar) as Toolbar?)

        // Handle intent
        when (intent.action) {
            "tv.renlera.fxconverter.show_convert_option" -> {
                Logger.logDebugDefault("🤡 action_show_option")

                // The option intent must carry extras holding a VideoMetadata under videoMetadata,
                // or this line throws; isVideoMode falls back to true when absent.
                videoMetadata = intent.extras!!["videoMetadata"] as VideoMetadata
                val isVideoMode = intent.extras!!.getBoolean("isVideoMode", true)
                showOptionFragment(isVideoMode)
            }

            "tv.renlera.fxconverter.show_convert_progress" -> {
                Logger.logDebugDefault("🤡 action_show_progress")

                val filePathDst = intent.extras?.getString("filePathDst")
                val commandId = intent.extras?.getString("commandId")
                // Both extras are required; if either is missing the method returns and the
                // container gets no fragment.
                if (filePathDst == null || commandId == null) {
                    return
                }

                showProgressFragment(filePathDst, commandId)
            }

            "tv.renlera.fxconverter.show_convert_output" -> {
                Logger.logDebugDefault("🤡 action_show_output")

                val filePathDst = intent?.extras?.getString("filePathDst") ?: return
                showOutputFragment(filePathDst)
            }
        }
    }

    /**
     * The parameter shadows the activity's own intent property, and because setIntent is never
     * called, getIntent still returns the intent that created the activity.
     */
    override fun onNewIntent(intent: Intent?) {
        Logger.logDebugDefault("🌱 onNewIntent(): $intent, ${intent?.action}")
        super.onNewIntent(intent)

        // An intent with no action is ignored, leaving the current fragment in place.
        if (intent?.action != null) {
            when (intent.action) {
                "tv.renlera.fxconverter.show_convert_option" -> {
                    Logger.logDebugDefault("🤡 action_show_option")

                    videoMetadata = intent.extras!!["videoMetadata"] as VideoMetadata
                    val isVideoMode = intent.extras!!.getBoolean("isVideoMode", true)
                    showOptionFragment(isVideoMode)
                }

                "tv.renlera.fxconverter.show_convert_progress" -> {
                    Logger.logDebugDefault("🤡 action_show_progress")

                    val filePathDst = intent.extras?.getString("filePathDst")
                    val commandId = intent.extras?.getString("commandId")
                    if (filePathDst == null || commandId == null) {
                        return
                    }

                    showProgressFragment(filePathDst, commandId)
                }

                "tv.renlera.fxconverter.show_convert_output" -> {
                    Logger.logDebugDefault("🤡 action_show_output")

                    val filePathDst = intent.extras?.getString("filePathDst") ?: return
                    showOutputFragment(filePathDst)
                }
            }
        }
    }

    override fun onResume() {
        Logger.logDebugDefault("🌱 onResume()")
        super.onResume()
    }

    override fun onSupportNavigateUp(): Boolean {
        Logger.logDebugDefault("🌱 onSupportNavigateUp()")

        // Treats the toolbar's up arrow like the back button; returning true marks the navigation
        // as handled.
        onBackPressed()
        return true
    }

    // No ad placement is enabled here, so no ad is ever dismissed.
    override fun onAdDismissed() {}

    /////////////////////////////////////////////////
    // Show fragment
    /////////////////////////////////////////////////

    private fun showOptionFragment(isVideoMode: Boolean) {
        // Returns without showing anything if no metadata has been stored yet.
        val metadata = videoMetadata ?: return

        val videoFullPath = metadata._fullPath
        // Only the video's full path and the mode flag reach the fragment, not the whole metadata
        // object.
        val fragment = OptionFragment.newInstance(videoFullPath, isVideoMode)

        val rootView = this@ConverterActivity.window.decorView.rootView
        // replace removes whatever fragment the container held and nothing goes on the back stack,
        // so moving between steps never stacks fragments.
        supportFragmentManager
            .beginTransaction()
            .replace(rootView.findViewById<ConstraintLayout>(R.id.fragmentContainer).id, fragment)
            .commit()
    }

    private fun showProgressFragment(filePathDst: String, commandId: String) {
        val fragment = ProgressFragment()
        // The arguments use the same keys as the intent extras they came from.
        val argument = Bundle()
        argument.putString("filePathDst", filePathDst)
        argument.putString("commandId", commandId)
        fragment.arguments = argument

        val rootView = this@ConverterActivity.window.decorView.rootView
        supportFragmentManager
            .beginTransaction()
            .replace(rootView.findViewById<ConstraintLayout>(R.id.fragmentContainer).id, fragment)
            .commit()
    }

    /**
     * The outputs live in HomeActivity's Outputs tab, which the completion notification opens too.
     */
    private fun showOutputFragment(filePathDst: String) {
        // Forwards the same action and destination path to HomeActivity, then finishes so this
        // screen is removed from the task.
        startActivity(Intent(this, HomeActivity::class.java).apply {
            action = "tv.renlera.fxconverter.show_convert_output"
            putExtra("filePathDst", filePathDst)
        })
        finish()
    }
}
