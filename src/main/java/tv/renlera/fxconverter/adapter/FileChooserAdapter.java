/*
 * Shows one directory's entries, filtered by the given extension list, as rows that let the user
 * walk the file tree and pick a single file. The list is filled by FileHelper.listDirectoryEntries
 * in the constructor. Tapping an up-folder row or a folder row refills the same list with that
 * directory's entries and clears any selection. Tapping a file row records its path as
 * selectedPath and rebinds every row, so only that row is drawn grey. Callers read the chosen file
 * through getSelectedPath, which is null until a file row has been tapped.
 */
package tv.renlera.fxconverter.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.adapter.holder.FileChooserViewHolder;
import tv.renlera.fxconverter.model.FileChooserModel;
import tv.renlera.fxconverter.util.FileHelper;
import tv.renlera.fxconverter.util.MediaExtensions;

public class FileChooserAdapter extends RecyclerView.Adapter<FileChooserViewHolder> {
    /**
     * Replaced in the constructor; after that, the click handlers refill this same list object
     * rather than assigning a new one.
     */
    private List<FileChooserModel> items = new ArrayList<>();
    /**
     * Full path of the tapped file; null after construction and after every directory change.
     */
    private String selectedPath;
    private List<String> extensionFilter;

    public FileChooserAdapter(File targetPath, List<String> extensionFilter) {
        this.extensionFilter = extensionFilter;
        this.items = FileHelper.listDirectoryEntries(targetPath, extensionFilter);
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(FileChooserViewHolder holder, int position) {
        final FileChooserModel model = items.get(position);

        holder.tvTitle.setText(model.getDisplayName());
        // Resets the title style on each bind because up-folder rows switch it to one blue line
        // and a recycled holder would otherwise keep that style.
        holder.tvTitle.setTextColor(0xFF222222);
        holder.tvTitle.setMaxLines(Integer.MAX_VALUE);
        holder.tvTitle.setSingleLine(false);

        if (model.isUpFolder()) {
            holder.tvTitle.setMaxLines(1);
            holder.tvTitle.setSingleLine(true);
            holder.ivIcon.setImageResource(R.drawable.ico_explorer_upfolder);
            holder.tvTitle.setTextColor(0xFF2196F3);
            holder.itemView.setOnClickListener(v -> {
                selectedPath = null;
                items.clear();

                // Parent directory is everything before the last slash:
                // "/storage/emulated/0/Movies" gives idx 19 and parentDir "/storage/emulated/0".
                // The path must contain a slash, because idx -1 makes substring throw.
                int idx = model.getFullPath().lastIndexOf("/");
                String parentDir = model.getFullPath().substring(0, idx);

                items.addAll(FileHelper.listDirectoryEntries(new File(parentDir), extensionFilter));
                notifyDataSetChanged();
            });

        } else if (model.isDir()) {
            holder.ivIcon.setImageResource(R.drawable.ico_explorer_folder);
            holder.itemView.setOnClickListener(v -> {
                selectedPath = null;
                items.clear();
                items.addAll(FileHelper.listDirectoryEntries(new File(model.getFullPath()), extensionFilter));
                notifyDataSetChanged();
            });
        } else if (model.isFile()) {
            String ext = MediaExtensions.getFileExtension(model.getDisplayName());
            // The extension is compared ignoring case, so "SO" and "Zip" also get the codec icon;
            // every other file gets the subtitle icon.
            if (ext.equalsIgnoreCase("so") || ext.equalsIgnoreCase("zip")) {
                holder.ivIcon.setImageResource(R.drawable.ico_explorer_codec);
            } else {
                holder.ivIcon.setImageResource(R.drawable.ico_explorer_sub);
            }
            holder.itemView.setOnClickListener(v -> {
                selectedPath = model.getFullPath();
                // Rebinds all rows, not just this one, so the previously selected row also loses
                // its highlight.
                notifyDataSetChanged();
            });
        }

        // Background is set on every bind because holders are recycled; the path match ignores
        // case.
        if (selectedPath != null && model.getFullPath().equalsIgnoreCase(selectedPath)) {
            holder.itemView.setBackgroundColor(0xFFCACACA);
        } else {
            holder.itemView.setBackgroundColor(0xFFFFFFFF);
        }
    }

    @Override
    public FileChooserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FileChooserViewHolder(
            LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_chooser_row, parent, false));
    }
}
