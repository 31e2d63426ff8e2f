// Replaces the retired kotlin-android-extensions synthetic accessors for layout_list_ad
// (`kotlinx.android.synthetic.main.layout_list_ad.view.*`): each property finds the view of the same
// id under the receiver.
package kotlinx.android.synthetic.main.layout_list_ad.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAdLayout
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import tv.renlera.fxconverter.R

val View.fbNativeAdLayout: NativeAdLayout get() = findViewById(R.id.fbNativeAdLayout)
val View.fbChoicesLayout: LinearLayout get() = findViewById(R.id.fbChoicesLayout)
val View.fbMediaView: MediaView get() = findViewById(R.id.fbMediaView)
val View.fbTitleTextView: TextView get() = findViewById(R.id.fbTitleTextView)
val View.fbSubtitleTextView: TextView get() = findViewById(R.id.fbSubtitleTextView)
val View.fbActionButton: Button get() = findViewById(R.id.fbActionButton)

val View.admobNativeAdLayout: UnifiedNativeAdView get() = findViewById(R.id.admobNativeAdLayout)
val View.admobMediaImageView: ImageView get() = findViewById(R.id.admobMediaImageView)
val View.admobTitleTextView: TextView get() = findViewById(R.id.admobTitleTextView)
val View.admobSubtitleTextView: TextView get() = findViewById(R.id.admobSubtitleTextView)
val View.admobActionButton: Button get() = findViewById(R.id.admobActionButton)
