/*
 * Feeds VideoMetadata rows to a RecyclerView through AdAdapter, showing title, format, size,
 * duration, thumbnail, played progress and sidecar subtitle extensions. Selection is kept as a
 * list of full paths rather than positions. The SelectionHost's selection-mode stream repaints
 * every row and clears that list when the mode turns off, and toggles and select-all report counts
 * back to the host. Thumbnails come from ThumbnailCache, either as a ready file or through a later
 * callback, and every subscription joins the CompositeSubscription passed in.
 */
package tv.renlera.fxconverter.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import rx.subscriptions.CompositeSubscription;

import tv.renlera.fxconverter.MyApplication;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.ad.DataBindable;
import tv.renlera.fxconverter.ad.ItemClickListener;
import tv.renlera.fxconverter.ad.NativeAdProvider;
import tv.renlera.fxconverter.ad.SelectionHost;
import tv.renlera.fxconverter.manager.SettingsManager;
import tv.renlera.fxconverter.model.VideoMetadata;
import tv.renlera.fxconverter.util.FormatUtils;
import tv.renlera.fxconverter.util.MediaExtensions;
import tv.renlera.fxconverter.util.ThumbnailCache;

public class FileAdapter extends AdAdapter implements DataBindable {
    private ItemClickListener<VideoMetadata> itemClickListener;
    /**
     * Picks the secret variants of the row context menu; it is fixed at construction.
     */
    private boolean secretMode;
    /**
     * Shared container that the adapter adds its selection and thumbnail subscriptions to. The
     * adapter never unsubscribes it, so its owner ends them.
     */
    private CompositeSubscription subscriptions;
    private SelectionHost selectionHost;
    /**
     * Cached value of the show-thumbnails setting. It is read at construction and read again only
     * by refreshThumbSetting.
     */
    private boolean showThumbs;

    /**
     * Full paths of the selected rows. Keying by path lets a selection follow its item when
     * positions shift, and toggleSelection adds a path only when it is absent.
     */
    private List<String> selectedPaths = new ArrayList<>();
    /**
     * Path of the row shown as current, compared ignoring case; null means no row is current.
     */
    private String currentPath = null;

    public FileAdapter(List<VideoMetadata> items, ItemClickListener<VideoMetadata> itemClickListener, boolean secretMode, CompositeSubscription subscriptions, SelectionHost selectionHost, NativeAdProvider adProvider) {
        super(VideoMetadata.class, adProvider, items);
        this.itemClickListener = itemClickListener;
        this.secretMode = secretMode;
        this.subscriptions = subscriptions;
        this.selectionHost = selectionHost;

        // Each selection-mode emission repaints all rows so that check icons appear or disappear.
        // Leaving the mode also drops the selected paths, so entering it again starts with nothing
        // selected.
        subscriptions.add(selectionHost.observeSelectionMode((selectionMode) -> {
            if (!selectionMode) {
                selectedPaths.clear();
            }
            notifyItemRangeChanged(0, getItemCount());
        }));

        SettingsManager settings = SettingsManager.getInstance();
        this.showThumbs = settings.getBoolean(MyApplication.getInstance().getString(R.string.setting_show_thumb));
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter what rows show on
     * their next bind.
     */
    public List<String> getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * Only empties the list: no row is repainted and the host is not told the new count.
     */
    public void clearSelection() {
        selectedPaths.clear();
    }

    /**
     * Reads the setting again and rebinds every row only when the value changed, so a call without
     * a change does nothing.
     */
    public void refreshThumbSetting() {
        SettingsManager settings = SettingsManager.getInstance();
        final boolean showThumbs = settings.getBoolean(MyApplication.getInstance().getString(R.string.setting_show_thumb));
        if (this.showThumbs != showThumbs) {
            this.showThumbs = showThumbs;
            notifyDataSetChanged();
        }
    }

    @NotNull
    @Override
    public RecyclerView.ViewHolder createItemViewHolder(@NotNull ViewGroup parent, int viewType) {
        // Inflates the row without attaching it to the parent, because RecyclerView attaches it.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_browser_row, parent, false));
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        VideoMetadata metadata = (VideoMetadata) getItem(position);

        // The tag carries the item to onCreateContextMenu, which reads it back from the row view.
        viewHolder.itemView.setTag(metadata);

        final String path = metadata.realmGet$_fullPath();
        final long playedTime = metadata.realmGet$_playedTimeSec();

        viewHolder.tvTitle.setText(metadata.realmGet$_displayFileName());
        if (path.equalsIgnoreCase(currentPath)) {
            viewHolder.tvTitle.setTextColor(viewHolder.itemView.getContext().getColor(R.color.colorPrimaryDark));
        } else {
            viewHolder.tvTitle.setTextColor(viewHolder.itemView.getContext().getColor(R.color.colorPrimaryDark));
        }
        viewHolder.tvFormat.setText(FormatUtils.getMimeSubtype(metadata.realmGet$_mimeType()).toUpperCase());
        viewHolder.tvSize.setText(FormatUtils.formatFileSize(metadata.realmGet$_size()));
        viewHolder.tvDuration.setText(FormatUtils.formatDuration(metadata.realmGet$_duration()));
        // The holder remembers the path it now shows, so a late thumbnail callback can tell
        // whether the row still belongs to that item.
        if (showThumbs) {
            viewHolder.path = path;
            // When a cache file exists for this path, played time and source, Glide loads it at
            // once, using the default thumbnail as both placeholder and error image.
            File cacheFile = ThumbnailCache.getInstance().getCacheFile(path, playedTime, metadata.realmGet$_fromLocal());
            if (cacheFile != null) {
                RequestBuilder<Drawable> requestBuilder = Glide.with(viewHolder.itemView.getContext()).load(cacheFile);
                requestBuilder.apply(new RequestOptions().placeholder(R.drawable.ic_default_thumb).error(R.drawable.ic_default_thumb));
                requestBuilder.into(viewHolder.ivThumb);
            } else {
                // Showing the default image at once keeps a recycled row from displaying the
                // previous item's thumbnail while it waits.
                viewHolder.ivThumb.setImageResource(R.drawable.ic_default_thumb);
                // The row may have been rebound while the thumbnail was generated; only load it if the path still matches
                subscriptions.add(ThumbnailCache.getInstance().observeThumbnail(path, playedTime, metadata.realmGet$_fromLocal(), (pair) -> {
                    if (pair.first.equalsIgnoreCase(viewHolder.path)) {
                        RequestBuilder<Drawable> requestBuilder = Glide.with(viewHolder.itemView.getContext()).load(pair.second);
                        requestBuilder.apply(new RequestOptions().placeholder(R.drawable.ic_default_thumb).error(R.drawable.ic_default_thumb));
                        requestBuilder.into(viewHolder.ivThumb);
                    }
                }));
            }
        } else {
            // With thumbnails off, every row shows the default image, and the holder's path is
            // left unchanged.
            viewHolder.ivThumb.setImageResource(R.drawable.ic_default_thumb);
        }

        // In selection mode the check icon replaces the more button and the background is cleared.
        // Outside it, the current row, matched by path ignoring case, gets a fixed light
        // background.
        if (selectionHost.isSelectionMode()) {
            viewHolder.ivCheck.setVisibility(View.VISIBLE);
            viewHolder.ivFileRowMore.setVisibility(View.GONE);
            viewHolder.groupChecked.setBackground(null);
        } else {
            viewHolder.ivCheck.setVisibility(View.GONE);
            viewHolder.ivFileRowMore.setVisibility(View.VISIBLE);

            if (path.equalsIgnoreCase(currentPath)) {
                viewHolder.groupChecked.setBackgroundColor(0xfff9f9f9);
            } else {
                viewHolder.groupChecked.setBackground(null);
            }
        }

        // This runs after the block above, so a selected row's highlight overrides the cleared
        // background. Unselected rows get the empty check icon, which also resets a recycled
        // holder.
        if (selectionHost.isSelectionMode() && selectedPaths.contains(metadata.realmGet$_fullPath())) {
            //noinspection deprecation
            viewHolder.groupChecked.setBackgroundColor(viewHolder.groupChecked.getResources().getColor(R.color.color_control_highlight));
            viewHolder.ivCheck.setImageResource(R.drawable.ic_appbar_select_on);
        } else {
            viewHolder.ivCheck.setImageResource(R.drawable.ic_appbar_select);
        }

        // The max is the duration divided by 1000, the unit of _playedTimeSec: a duration of
        // 120000 with 30 played seconds gives max 120 and progress 30, a quarter filled. The casts
        // truncate. A row never played gets 0 for both, which clears what a recycled holder
        // showed.
        if (metadata.realmGet$_playedTimeSec() > 0) {
            viewHolder.pbPlayed.setMax((int) (metadata.realmGet$_duration() / 1000));
            viewHolder.pbPlayed.setProgress((int) metadata.realmGet$_playedTimeSec());
        } else {
            viewHolder.pbPlayed.setMax(0);
            viewHolder.pbPlayed.setProgress(0);
        }

        // Looks in the video's folder for sidecar files named as the display name plus each known
        // subtitle extension; every bind touches the file system once per extension.
        List<String> subtitleList = MediaExtensions.getSubtitleExtensionList();
        ArrayList<String> existList = new ArrayList<>();
        for (String ext: subtitleList) {
            File file = new File(metadata.realmGet$_dirPath(), metadata.realmGet$_displayFileName() + "." + ext);
            if (file.exists() && file.isFile()) {
                existList.add(ext);
            }
        }
        // One match shows its extension in upper case. Several matches show the first one with a
        // plus, so srt then ass found gives SRT+. No match hides the label.
        if (existList.size() > 0) {
            viewHolder.tvSubtitle.setVisibility(View.VISIBLE);
            if (existList.size() > 1) {
                viewHolder.tvSubtitle.setText(String.format("%s+", existList.get(0).toUpperCase()));
            } else {
                viewHolder.tvSubtitle.setText(existList.get(0).toUpperCase());
            }
        } else {
            viewHolder.tvSubtitle.setVisibility(View.GONE);
        }
    }

    /**
     * Repaints only the old and new current rows. Nothing is repainted when either path is null or
     * the two match ignoring case. The first call after construction, where the previous path is
     * null, just stores the new path, and rows bound afterwards still pick it up.
     */
    public void setCurrentPath(String path) {
        String prevPath = currentPath;
        if (prevPath != null && path != null && !prevPath.equalsIgnoreCase(path)) {
            for (int i=0; i < getItemCount(); i++) {
                VideoMetadata metadata = (VideoMetadata) getItem(i);
                String itemPath = metadata.realmGet$_fullPath();
                if (itemPath != null && prevPath.equalsIgnoreCase(itemPath)) {
                    notifyItemChanged(i);
                } else if (itemPath != null && path.equalsIgnoreCase(itemPath)) {
                    notifyItemChanged(i);
                }
            }
        }
        this.currentPath = path;
    }

    /**
     * Adds the path if it is absent and removes it otherwise. It then repaints that one row and
     * reports the selected count, against the count of non-ad items, to the host.
     */
    public void toggleSelection(VideoMetadata metadata) {
        if (!selectedPaths.contains(metadata.realmGet$_fullPath())) {
            selectedPaths.add(metadata.realmGet$_fullPath());
        } else {
            selectedPaths.remove(metadata.realmGet$_fullPath());
        }
        notifyItemChanged(indexOfItem(metadata));

        selectionHost.onSelectionCountChanged(selectedPaths.size(), getNonAdCount());
    }

    /**
     * Rebuilds the list from scratch: false leaves it empty, and true adds the non-null full path
     * of each item. All rows are repainted and the host is given the new count.
     */
    public void selectAll(boolean selected) {
        selectedPaths.clear();
        if (selected) {
            for (int i=0; i < getItemCount(); i++) {
                VideoMetadata metadata = (VideoMetadata) getItem(i);
                if (metadata.realmGet$_fullPath() != null) {
                    selectedPaths.add(metadata.realmGet$_fullPath());
                }
            }
        }
        notifyItemRangeChanged(0, getItemCount());

        selectionHost.onSelectionCountChanged(selectedPaths.size(), getNonAdCount());
    }

    /**
     * Holds one row's views and handles that row's taps and its context menu.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        @BindView(R.id.iv_thumb) ImageView ivThumb;
        @BindView(R.id.tv_title) TextView tvTitle;
        @BindView(R.id.tv_format) TextView tvFormat;
        @BindView(R.id.tv_duration) TextView tvDuration;
        @BindView(R.id.tv_size) TextView tvSize;
        @BindView(R.id.tv_subtitle) TextView tvSubtitle;
        @BindView(R.id.iv_check) ImageView ivCheck;
        @BindView(R.id.group_checked) View groupChecked;
        @BindView(R.id.pb_played) ProgressBar pbPlayed;
        @BindView(R.id.iv_file_row_more) ImageView ivFileRowMore;

        /**
         * The path this holder last showed with thumbnails on; the thumbnail callback compares
         * against it.
         */
        String path = null;

        public ViewHolder(View itemView) {
            super(itemView);

            // This must run before the listeners below, because ivFileRowMore stays null until it
            // is bound.
            ButterKnife.bind(this, itemView);

            itemView.setOnCreateContextMenuListener(this);
            itemView.setOnClickListener((view) -> {
                // The position is negative while the holder has no adapter position, and the range
                // check skips such taps.
                int position = getAdapterPosition();
                if (position >= 0 && position < getItemCount()) {
                    VideoMetadata metadata = (VideoMetadata) FileAdapter.this.getItem(position);
                    // In selection mode a tap toggles the row instead of opening it; otherwise the
                    // listener receives the item with a null action.
                    if (selectionHost.isSelectionMode()) {
                        toggleSelection(metadata);
                        return;
                    }
                    itemClickListener.onItemClick(view, null, metadata);
                }
            });

            ivFileRowMore.setOnClickListener((view) -> {
                // The cast needs the view's context to be an Activity.
                Activity activity = (Activity) view.getContext();
                activity.openContextMenu(view);
            });
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // In selection mode this adds no items to the menu.
            if (selectionHost.isSelectionMode()) {
                return;
            }

            VideoMetadata metadata = (VideoMetadata) v.getTag();
            menu.setHeaderTitle(metadata.realmGet$_displayFileName());

            SettingsManager settingsManager = SettingsManager.getInstance();
            // The resume variant is used only when the continue setting is on and the item has
            // played time; with the setting on but 0 seconds played, the plain menu is used.
            boolean showContinue = settingsManager.getBoolean(v.getContext().getString(R.string.setting_continue));
            showContinue &= metadata.realmGet$_playedTimeSec() > 0;

            // secretMode chooses the menu family, and showContinue chooses the resume variant
            // within it.
            if (secretMode) {
                Activity activity = (Activity) v.getContext();
                activity.getMenuInflater().inflate(
                        showContinue ? R.menu.context_file_secret_resume : R.menu.context_file_secret, menu);
            } else {
                Activity activity = (Activity) v.getContext();
                activity.getMenuInflater().inflate(
                        showContinue ? R.menu.context_file_resume : R.menu.context_file, menu);

            }
            for (int i=0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // The item whose title matches the resume string, ignoring case, gets the played
                // time appended. Its seconds are multiplied by 1000 for formatDuration, so 95
                // played seconds are passed as 95000.
                if (v.getContext().getString(R.string.menu_play_resume).equalsIgnoreCase(item.getTitle().toString())) {
                    item.setTitle(item.getTitle() + " (" + FormatUtils.formatDuration(metadata.realmGet$_playedTimeSec() * 1000) + ")");
                }
                // Each item carries the row view as its action view, so the view can be read back
                // from the MenuItem.
                item.setActionView(v);
            }
        }
    }
}
