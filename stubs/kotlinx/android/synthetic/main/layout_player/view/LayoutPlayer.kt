// Replaces the retired kotlin-android-extensions synthetic accessors of layout_player.xml (views of a View).
package kotlinx.android.synthetic.main.layout_player.view

import android.view.View
import android.widget.ProgressBar
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.view.DoubleTapSeekView
import tv.renlera.fxconverter.view.QuickSettingView

/**
 * A missing id throws NullPointerException here; the plugin's accessor returned null.
 */
val View.doubleTapRW: DoubleTapSeekView get() = findViewById<DoubleTapSeekView>(R.id.doubleTapRW)!!
val View.doubleTapFF: DoubleTapSeekView get() = findViewById<DoubleTapSeekView>(R.id.doubleTapFF)!!
val View.groupLoading: ProgressBar get() = findViewById<ProgressBar>(R.id.groupLoading)!!
val View.quickSettingView: QuickSettingView get() = findViewById<QuickSettingView>(R.id.quickSettingView)!!
