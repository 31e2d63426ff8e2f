package tv.renlera.fxconverter.view

/**
 * Three repeat modes, NONE, ONCE and ALL, carrying no extra data.
 */
enum class RepeatMode { NONE, ONCE, ALL }
