// Replaces the retired kotlin-android-extensions synthetic accessors of layout_center_ad.xml (views of a View).
package kotlinx.android.synthetic.main.layout_center_ad.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.ads.NativeAdLayout
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import tv.renlera.fxconverter.R

/**
 * Through !!, each accessor throws NullPointerException as soon as it is read if its id is missing
 * under the receiver; the plugin's accessor only cast the findViewById result and passed null on.
 */
val View.admobNativeAdLayout: UnifiedNativeAdView get() = findViewById<UnifiedNativeAdView>(R.id.admobNativeAdLayout)!!
val View.admobIcon: ImageView get() = findViewById<ImageView>(R.id.admobIcon)!!
val View.admobTitleTextView: TextView get() = findViewById<TextView>(R.id.admobTitleTextView)!!
val View.admobMediaView: com.google.android.gms.ads.formats.MediaView get() = findViewById<com.google.android.gms.ads.formats.MediaView>(R.id.admobMediaView)!!
val View.admobSubtitleTextView: TextView get() = findViewById<TextView>(R.id.admobSubtitleTextView)!!
val View.admobActionButton: Button get() = findViewById<Button>(R.id.admobActionButton)!!
val View.fbNativeAdLayout: NativeAdLayout get() = findViewById<NativeAdLayout>(R.id.fbNativeAdLayout)!!
val View.fbIconView: com.facebook.ads.MediaView get() = findViewById<com.facebook.ads.MediaView>(R.id.fbIconView)!!
val View.fbTitleTextView: TextView get() = findViewById<TextView>(R.id.fbTitleTextView)!!
val View.fbChoicesLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.fbChoicesLayout)!!
val View.fbMediaView: com.facebook.ads.MediaView get() = findViewById<com.facebook.ads.MediaView>(R.id.fbMediaView)!!
val View.fbSubtitleTextView: TextView get() = findViewById<TextView>(R.id.fbSubtitleTextView)!!
val View.fbActionButton: Button get() = findViewById<Button>(R.id.fbActionButton)!!
val View.adRemovalLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.adRemovalLayout)!!
val View.rewardButton: Button get() = findViewById<Button>(R.id.rewardButton)!!
