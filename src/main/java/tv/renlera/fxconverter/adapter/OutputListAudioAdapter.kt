/*
 * Keeps a RecyclerView list in step with the audio file list that the view model publishes, and
 * gives each row play, share and delete actions. Each published list is diffed against the rows on
 * screen and the file lengths cached at the last update, so only added, removed or resized files
 * are redrawn. Rows show the name, size and upper-cased extension at once. The duration comes from
 * a path-keyed cache, or else from a background lookup that fills the cache. Play and share hand
 * the file to other apps through a FileProvider content URI, while delete removes it and asks the
 * view model to rebuild its list.
 */
package tv.renlera.fxconverter.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import tv.renlera.fxconverter.MyApplication
import tv.renlera.fxconverter.R
import tv.renlera.fxconverter.fragment.output.MediaUtils
import tv.renlera.fxconverter.fragment.output.OutputViewModel
import tv.renlera.fxconverter.log.Logger

/**
 * Shows the audio files from viewModel.getAudioFileList(), refreshing whenever that list changes, with
 * play, share and delete actions on each row.
 */
class OutputListAudioAdapter(
    val context: Context,
    private val viewModel: OutputViewModel,
    lifecycleOwner: LifecycleOwner
) : RecyclerView.Adapter<OutputListAudioAdapter.FileViewHolder>() {

    /**
     * Mirrors exactly what the adapter reports, and is replaced only after the diff has been
     * dispatched.
     */
    private val items: MutableList<File> = mutableListOf()
    // The items' lengths at the last update, since File.length() reads the disk at each call.
    private var lengths: List<Long> = listOf()
    /**
     * Set in onAttachedToRecyclerView; a flagged scroll in updateItems before attachment would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var mRecyclerView:   RecyclerView

    init {
        viewModel.getAudioFileList().observe(lifecycleOwner) { fileList ->
            // Run on Main Thread
            updateItems(fileList)
        }
    }

    fun updateItems(newItems: List<File>) {
        Logger.logVerboseDefault("🤡 reload()")
        // The diff reads the previous items and lengths, so it must run before either is replaced.
        // For example, a file at the same path that grew from 1000 to 2000 bytes counts as the
        // same item with changed contents, so only its row is rebound.
        val diffResult: DiffUtil.DiffResult = DiffUtil.calculateDiff(FileDiffCallback(this.items, newItems, lengths), false)
        diffResult.dispatchUpdatesTo(this@OutputListAudioAdapter)
        this.items.clear()
        this.items.addAll(newItems)
        // Index-aligned with items, which is how FileDiffCallback looks up each old row's length.
        lengths = newItems.map { it.length() }
        // 새 파일 추가되면 위로 올라오도록
        if(MyApplication.outputListScrollToTop) {
            (mRecyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
            // Cleared so only the first update after the flag is raised scrolls the list.
            MyApplication.outputListScrollToTop = false
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_output_audio, parent, false)
        return FileViewHolder(view)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        bindItemToHolder(holder, position)
    }

    private fun bindItemToHolder(holder: FileViewHolder, position: Int) {
        Logger.logVerboseDefault("🤡 onBindViewHolder: holder=${holder}, position=${position}")
        val file = items[position]
        holder.view.findViewById<TextView>(tv.renlera.fxconverter.R.id.fileNameTextView).text = file.name
        holder.view.findViewById<TextView>(tv.renlera.fxconverter.R.id.fileSizeTextView).text = Formatter.formatFileSize(context, file.length())
        // Uses the part after the last dot, so "take.mp3" shows "MP3" and a name without a dot
        // shows an empty label.
        holder.view.findViewById<TextView>(tv.renlera.fxconverter.R.id.fileMimeTypeTextView).text = File(file.name).extension.uppercase()

        // Recorded so the background lookup below writes only into a row that still shows this file.
        holder.path = file.path
        // 정보 표시
        MyApplication.outputDuration[file.path]?.let { duration ->
            holder.view.findViewById<TextView>(tv.renlera.fxconverter.R.id.formatDurationTextView).text = MediaUtils.formatDuration(duration)
        } ?: run {
            // Cleared first so a recycled row doesn't show the previous file's duration while the
            // lookup runs.
            holder.view.findViewById<TextView>(tv.renlera.fxconverter.R.id.formatDurationTextView).text = ""
            // Do not call MediaUtils.getMediaDuration() in Main Thread
            CoroutineScope(Dispatchers.IO).launch {
                val path = file.path
                val durationMs = MediaUtils.getMediaDuration(path)
                // Once this is cached, later binds of this path take the cache branch and start no
                // new lookup.
                MyApplication.outputDuration[file.path] = durationMs
                withContext(Dispatchers.Main) {
                    // By now the holder may have been rebound to another file, so the text is
                    // written only if it still shows this path.
                    if (path == holder.path) {
                        holder.view.findViewById<TextView>(tv.renlera.fxconverter.R.id.formatDurationTextView).text = MediaUtils.formatDuration(durationMs)
                    }
                }
            }
        }

        // 클릭 시 재생
        holder.view.setOnClickListener {

            playFile(file)
        }

        holder.view.findViewById<ImageView>(tv.renlera.fxconverter.R.id.iv_file_row_more).setOnClickListener {
            // The overflow icon opens the same context menu that a long press does.
            holder.view.showContextMenu()
        }

        // 롱프레스로 삭제/공유
        holder.view.setOnCreateContextMenuListener { menu, view, menuInfo ->
            menu.setHeaderTitle(file.name)
            menu.add(0, view.id, 0, context.getString(R.string.menu_play)).setOnMenuItemClickListener {
                playFile(file)
                true
            }
            menu.add(0, view.id, 0, context.getString(R.string.menu_share)).setOnMenuItemClickListener {
                shareFile(file)
                true
            }
            menu.add(0, view.id, 0, context.getString(R.string.menu_delete)).setOnMenuItemClickListener {
                // The position is the one captured when the row was bound, not necessarily the
                // row's current one.
                Logger.logDebugDefault("🤡 Delete: ${file.path}, ${position}")
                try {
                    File(file.path).delete()
                    // The row disappears only through the observed list: when it changes,
                    // updateItems diffs the deleted file out.
                    viewModel.initAudioFileList()
                    // Returning true marks the click as handled, and a thrown exception returns
                    // false instead.
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }
        }
    }

    private fun playFile(file: File) {
        // FileProvider throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        val uri: Uri = FileProvider.getUriForFile(context, "tv.renlera.fxconverter.provider", File(file.path))
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Without this grant, the receiving app can't read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setDataAndType(uri, "audio/*")
        }
        context.startActivity(intent)
    }

    private fun shareFile(file: File) {
        val uri: Uri = FileProvider.getUriForFile(context, "tv.renlera.fxconverter.provider", File(file.path))
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, uri)
            type = "audio/*"
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.menu_play)))
    }

    class FileViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The path this row was last bound to, which the duration lookup checks before writing.
         */
        var path: String? = null
    }

    class FileDiffCallback(
        private val oldItems: List<File>,
        private val newItems: List<File>,
        private val oldLengths: List<Long>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldItems.size
        override fun getNewListSize(): Int = newItems.size

        /**
         * File equality compares paths, so a row keeps its identity as long as its path stays the
         * same.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItems[oldItemPosition] == newItems[newItemPosition]
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // The old length comes from the cache and the new one from disk, so a file rewritten
            // to the same length counts as unchanged.
            return oldLengths[oldItemPosition] == newItems[newItemPosition].length()
        }
    }

}
