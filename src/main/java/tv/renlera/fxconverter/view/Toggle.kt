package tv.renlera.fxconverter.view

/**
 * Requests AUTO, VISIBLE or GONE visibility, with a duration defaulting to 300.
 */
data class Toggle(val visibility: Visibility, val duration: Long = 300L) {
    enum class Visibility { AUTO, VISIBLE, GONE }
}
