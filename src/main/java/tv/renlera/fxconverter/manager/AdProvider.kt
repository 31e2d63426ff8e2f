/*
 * Lists the ad sources the app can name, with NONE for none.
 */
package tv.renlera.fxconverter.manager

enum class AdProvider {
    NONE,
    ADMOB,
    FAB
}
