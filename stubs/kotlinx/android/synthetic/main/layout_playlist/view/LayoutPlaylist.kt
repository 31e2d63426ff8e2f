// Replaces the retired kotlin-android-extensions synthetic accessors of layout_playlist.xml (views of a View).
package kotlinx.android.synthetic.main.layout_playlist.view

import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import tv.renlera.fxconverter.R

val View.auto: CheckBox get() = findViewById<CheckBox>(R.id.auto)!!
val View.sequence: CheckBox get() = findViewById<CheckBox>(R.id.sequence)!!
val View.shuffle: CheckBox get() = findViewById<CheckBox>(R.id.shuffle)!!
val View.list: RecyclerView get() = findViewById<RecyclerView>(R.id.list)!!
