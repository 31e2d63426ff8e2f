/*
 * Copies device details and caller-supplied values into Crashlytics custom keys so crash reports
 * carry them. Both helpers are static and fetch the shared Crashlytics instance on each call.
 */
package tv.renlera.fxconverter.log

import android.os.Build
import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashLog {

    companion object {

        @JvmStatic
        fun setAbiKey() {
            val crashlytics = FirebaseCrashlytics.getInstance()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A null ABI array is stored as an empty value, not as a missing key.
                val supportedABIs = Build.SUPPORTED_ABIS?.toList()?.toString() ?: ""

                crashlytics.setCustomKey("abi", supportedABIs)

            } else {
                crashlytics.setCustomKey("abi", Build.CPU_ABI + "/" + Build.CPU_ABI2)
            }
        }

        @JvmStatic
        fun setCustomKey(key: String, value: String?) {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey(key, value ?: "")
        }
    }
}
