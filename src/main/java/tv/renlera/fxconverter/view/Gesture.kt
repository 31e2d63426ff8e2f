/*
 * Holds a gesture's mode, swipe direction and seeking start time together.
 */
package tv.renlera.fxconverter.view

import tv.renlera.fxconverter.view.GestureController.GestureMode
import tv.renlera.fxconverter.view.GestureController.SwipeDirection

data class Gesture(val type: GestureMode, val direction: SwipeDirection, val seekingStartTime: Int)
