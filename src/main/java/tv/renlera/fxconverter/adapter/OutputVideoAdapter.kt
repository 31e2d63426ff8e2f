/*
 * Shows the video files that OutputViewModel supplies as RecyclerView rows. The constructor
 * observes the view model's list, and each emitted list goes through updateItems. That method
 * diffs the new list against the current rows with DiffCallback, using cached lengths, then
 * replaces them. Binding fills in the name, size, extension and duration, the thumbnail and a
 * context menu. Duration and thumbnail may arrive later, and each holder's path tag lets those
 * late results drop out once the row shows another file. Deleting a file asks the view model to
 * reload, and the new list returns through the same observer.
 */
package tv.renlera.fxconverter.adapter

import android.content.Context
import android.content.Intent
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rx.subscriptions.CompositeSubscription
import java.io.File
import java.util.Locale
import tv.renlera.fxconverter.MyApplication
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.fragment.dialog.InstallPromptDialog
import tv.renlera.fxconverter.fragment.output.MediaUtils
import tv.renlera.fxconverter.fragment.output.OutputViewModel
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.util.ThumbnailCache

/**
 * When subscriptions is null, a row with no cached thumbnail keeps the default image.
 */
class OutputVideoAdapter(
    val context: Context,
    private val viewModel: OutputViewModel,
    private val subscriptions: CompositeSubscription?,
    lifecycleOwner: LifecycleOwner
) : RecyclerView.Adapter<OutputVideoAdapter.VideoViewHolder>() {
    /**
     * Rows in display order; the whole list is replaced after each diff has been dispatched.
     */
    private val files: MutableList<File> = mutableListOf()
    // The files' lengths at the last update, since File.length() reads the disk at each call.
    private var lengths: List<Long> = listOf()
    /**
     * Set on attach; updateItems reads it only when the scroll-to-top flag is set.
     */
    private lateinit var recyclerView: RecyclerView

    init {
        // The observer is bound to lifecycleOwner, so lists arrive only while that owner is
        // active.
        viewModel.getVideoFileList().observe(lifecycleOwner, { list ->
            updateItems(list)
        })
    }

    fun updateItems(newItems: List<File>) {
        Logger.logVerboseDefault("🤡 reload()")
        // Old lengths come from the cache and new ones are read fresh, so a file whose size
        // changed since the last update is rebound.
        val diffCallback = DiffCallback(files, newItems, lengths)
        // With move detection off, a file that changed position is dispatched as a removal plus an
        // insertion.
        val diffResult = DiffUtil.calculateDiff(diffCallback, false)
        diffResult.dispatchUpdatesTo(this)
        files.clear()
        files.addAll(newItems)
        // Lengths are kept in the same order as files, so the next diff can look them up by old
        // position.
        lengths = newItems.map { it.length() }
        // One-shot request to jump back to the top of the list
        if (MyApplication.outputListScrollToTop) {
            (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
            // Cleared after one use, so later updates keep the user's scroll position.
            MyApplication.outputListScrollToTop = false
        }
    }

    override fun getItemCount(): Int = files.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    private fun bindItemToHolder(holder: VideoViewHolder, position: Int) {
        val item = files[position]
        holder.view.findViewById<TextView>(R.id.fileNameTextView).text = item.name
        holder.view.findViewById<TextView>(R.id.fileSizeTextView).text =
            Formatter.formatFileSize(context, item.length())
        // Upper-cased with the root locale, so the label does not depend on the device language; a
        // name with no dot gives an empty label.
        holder.view.findViewById<TextView>(R.id.fileMimeTypeTextView).text = File(item.name).extension.uppercase(Locale.ROOT)

        // Durations are cached by path for the whole process, so each file's media is read only
        // once.
        val timeData = MyApplication.outputDuration[item.path]
        if (timeData != null) {
            holder.view.findViewById<TextView>(R.id.formatDurationTextView).text = MediaUtils.formatDuration(timeData)
        } else {
            // A recycled row shows no duration of its earlier file meanwhile.
            holder.view.findViewById<TextView>(R.id.formatDurationTextView).text = ""
            // Read the duration in the background, cache it, then show it on the main thread if
            // the row still shows this file
            CoroutineScope(Dispatchers.IO).launch {
                // The result is cached even when the row has since been rebound to another file.
                val duration = MediaUtils.getMediaDuration(item.path)
                MyApplication.outputDuration[item.path] = duration
                withContext(Dispatchers.Main) {
                    // The main thread assigns holder.path before this block can run, so the check
                    // compares against the file the row shows at that moment.
                    if (item.path == holder.path) {
                        holder.view.findViewById<TextView>(R.id.formatDurationTextView).text = MediaUtils.formatDuration(duration)
                    }
                }
            }
        }

        holder.path = item.path

        // A cached thumbnail file loads at once; otherwise the default image shows until
        // observeThumbnail delivers one.
        val file = ThumbnailCache.getInstance().getCacheFile(item.path, 2, true)
        if (file != null) {
            val requestOptions = RequestOptions()
                .placeholder(R.drawable.ic_default_thumb)
                .error(R.drawable.ic_default_thumb)
            Glide.with(holder.itemView.context)
                .load(file)
                .apply(requestOptions)
                .into(holder.view.findViewById<ImageView>(R.id.thumbnailImageView))
        } else {
            holder.view.findViewById<ImageView>(R.id.thumbnailImageView).setImageResource(R.drawable.ic_default_thumb)
            subscriptions?.add(
                ThumbnailCache.getInstance().observeThumbnail(item.path, 2, true, { path2 ->
                    // Skip results for a holder that has been rebound to another file
                    if (path2.first.equals(holder.path, ignoreCase = true)) {
                        val requestOptions = RequestOptions()
                            .placeholder(R.drawable.ic_default_thumb)
                            .error(R.drawable.ic_default_thumb)
                        Glide.with(holder.itemView.context)
                            .load(path2.second)
                            .apply(requestOptions)
                            .into(holder.view.findViewById<ImageView>(R.id.thumbnailImageView))
                    }
                })
            )
        }

        // Listeners are set again on every bind because holders are reused for other files.
        holder.view.setOnClickListener {
            showFileInfo(item)
        }

        holder.view.findViewById<ImageView>(R.id.iv_file_row_more).setOnClickListener {
            // The "more" icon opens the same menu as a long press.
            holder.view.showContextMenu()
        }

        holder.view.setOnCreateContextMenuListener { menu, v, _ ->
            menu.setHeaderTitle(item.name)
            menu.add(0, v.id, 0, context.getString(R.string.menu_play)).setOnMenuItemClickListener {
                showFileInfo(item)
                true
            }
            menu.add(0, v.id, 0, context.getString(R.string.menu_share)).setOnMenuItemClickListener {
                shareFile(item)
                true
            }
            menu.add(0, v.id, 0, context.getString(R.string.menu_delete)).setOnMenuItemClickListener {
                Logger.logDebugDefault("🤡 Delete: ${item.path}, $position")
                return@setOnMenuItemClickListener try {
                    File(item.path).delete()
                    // The row is not removed directly; the reloaded list reaches updateItems and
                    // disappears through the diff.
                    viewModel.initVideoFileList()
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself.
        val view = LayoutInflater.from(context).inflate(R.layout.item_output_video, parent, false)
        return VideoViewHolder(view)
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        bindItemToHolder(holder, position)
    }

    private fun showFileInfo(file: File) {
        // This cast requires the context to be a FragmentActivity.
        InstallPromptDialog().show((context as FragmentActivity), file.path)
    }

    private fun shareFile(item: File) {
        // The authority string must match a FileProvider declared for the app; the receiver gets a
        // content URI instead of the raw path.
        val uri = FileProvider.getUriForFile(context, "tv.renlera.fxconverter.provider", File(item.path))
        val i = Intent()
        i.action = Intent.ACTION_SEND
        i.putExtra(Intent.EXTRA_STREAM, uri)
        i.type = "video/*"
        // NEW_TASK lets the chooser start even when the context is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(
            Intent.createChooser(
                i,
                context.getString(R.string.menu_play)
            )
        )
    }

    /**
     * Identity is File equality and contents are the length. For example, the same path growing
     * from 1000 to 2000 bytes counts as the same item with changed contents.
     */
    class DiffCallback(
        private val oldItems: List<File>,
        private val newItems: List<File>,
        private val oldLengths: List<Long>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldItems.size
        override fun getNewListSize(): Int = newItems.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItems[oldItemPosition] == newItems[newItemPosition]
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // The old length comes from the cache because oldItems' length() would read the
            // current size and always match.
            return oldLengths[oldItemPosition] == newItems[newItemPosition].length()
        }
    }

    class VideoViewHolder(
        val view: View
    ) : RecyclerView.ViewHolder(view) {
        /**
         * Null until the first bind; the thumbnail callback compares it ignoring case, and the
         * duration callback compares it exactly.
         */
        var path: String? = null
    }
}
