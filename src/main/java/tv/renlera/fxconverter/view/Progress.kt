package tv.renlera.fxconverter.view

/**
 * Pairs a current and a total Long value, both named in milliseconds.
 */
data class Progress(val currentMs: Long, val totalMs: Long)
