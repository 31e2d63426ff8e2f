/*
 * Resolves a dimension resource to whole pixels through the application instance's resources,
 * truncating rather than rounding.
 */
package tv.renlera.fxconverter.adapter

import tv.renlera.fxconverter.MyApplication

object DimenUtils {

    fun getDimen(dimenRes: Int): Int {
        return getPixelOffset(dimenRes)
    }

    private fun getPixelOffset(dimenRes: Int): Int {
        return MyApplication.getInstance().resources.getDimensionPixelOffset(dimenRes)
    }
}
