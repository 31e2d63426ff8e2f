package tv.renlera.fxconverter.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import tv.renlera.fxconverter.log.Logger

class PlayerLauncher {

    companion object {
        fun isPlayerInstalled(context: Context): Boolean {
            // A missing package manager counts as not installed.
            val pm = context.packageManager ?: return false

            // This returns null when the package is not installed or has no launcher activity.
            val intent = pm.getLaunchIntentForPackage("tv.renlera.fplayer")
            return intent != null
        }

        fun openMarketPage(context: Context) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=tv.fipe.fplayer")
                Logger.logDebugDefault("link = ${intent.data}")
                context.startActivity(intent)
            } catch (e: Exception) {
                Logger.logErrorDefault("e = $e")
            }
        }

        fun openPlayer(context: Context, filePath: String) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("fipetv_player://fxp.app.link/play")
                intent.putExtra("vpath", filePath)
                Logger.logDebugDefault("link = ${intent.data}")

                context.startActivity(intent)

            } catch (e: Exception) {
                Logger.logErrorDefault("e = $e")
                openMarketPage(context)
            }
        }
    }
}
