// Replaces the retired kotlin-android-extensions synthetic accessors of layout_subtitle.xml (views of a View).
package kotlinx.android.synthetic.main.layout_subtitle.view

import android.view.View
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.view.EditableSubtitleView
import tv.renlera.fxconverter.view.OutlineTextView

val View.clickView: View get() = findViewById<View>(R.id.clickView)!!
val View.editableSubtitleView: EditableSubtitleView get() = findViewById<EditableSubtitleView>(R.id.editableSubtitleView)!!
val View.subtitleView: OutlineTextView get() = findViewById<OutlineTextView>(R.id.subtitleView)!!
