/*
 * Enumerates the native ad placements, one constant for each slot.
 */
package tv.renlera.fxconverter.manager

enum class NativeAdPlacement {
    FXNATIVE_MAINLIST,
    FXNATIVE_EXIT,
    FXNATIVE_PLAYER_CENTER,
    FXNATIVE_OUTPUT
    ,FXNATIVE_OPTION
}
