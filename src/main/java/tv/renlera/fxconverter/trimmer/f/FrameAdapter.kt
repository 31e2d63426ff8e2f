/*
 * Supplies one fixed-width ImageView for each entry in frames. On each bind it starts a
 * ThumbnailLoader on the shared AsyncTask thread pool, passing that view, the entry's value and
 * the video file.
 */
package tv.renlera.fxconverter.trimmer.f

import android.os.AsyncTask
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import tv.renlera.fxconverter.trimmer.util.ThumbnailLoader

class FrameAdapter(private val video: File, private val frames: List<Long>, private val thumbnailWidth: Int) :
    RecyclerView.Adapter<FrameAdapter.FrameViewHolder>() {
  override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): FrameViewHolder {
    val imageView = ImageView(viewGroup.context)
    // Width is fixed and height fills the parent, so the strip is frames.size times thumbnailWidth
    // wide, plus any decoration offsets.
    imageView.layoutParams = ViewGroup.LayoutParams(thumbnailWidth, ViewGroup.LayoutParams.MATCH_PARENT)
    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
    return FrameViewHolder(imageView)
  }

  override fun onBindViewHolder(frameViewHolder: FrameViewHolder, position: Int) {
    // THREAD_POOL_EXECUTOR lets several rows load at once instead of one after another. The cast
    // holds because onCreateViewHolder only creates ImageViews.
    ThumbnailLoader(frameViewHolder.itemView as ImageView, frames[position]).executeOnExecutor(
        AsyncTask.THREAD_POOL_EXECUTOR, video)
  }

  override fun getItemCount(): Int = frames.size

  class FrameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
