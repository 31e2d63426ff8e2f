package tv.renlera.fxconverter.view

import android.graphics.RectF

/**
 * Holds a position pair, defaulting to (0,0), and a fence rectangle, defaulting to an empty RectF.
 */
data class Translate(val position: Pair<Float, Float> = 0f to 0f, val fence: RectF = RectF())
