// Replaces the retired kotlin-android-extensions synthetic accessors of layout_gesture_consume.xml (views of a View).
package kotlinx.android.synthetic.main.layout_gesture_consume.view

import android.view.View
import android.widget.TextView
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.view.VerticalSeekBar

val View.centerText: TextView get() = findViewById<TextView>(R.id.centerText)!!
val View.brightSeekBar: VerticalSeekBar get() = findViewById<VerticalSeekBar>(R.id.brightSeekBar)!!
val View.volumeSeekBar: VerticalSeekBar get() = findViewById<VerticalSeekBar>(R.id.volumeSeekBar)!!
