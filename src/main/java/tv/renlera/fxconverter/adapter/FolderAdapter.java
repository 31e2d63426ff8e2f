/*
 * Lists video folders, one VideoMetadata per folder, inside AdAdapter, which can mix native ad
 * rows in among them. Each row shows the folder's display name, a video count from
 * VideoMetadataStore, and a thumbnail of the folder's latest video. Selection mode comes from
 * SelectionHost. The constructor subscribes to it so that leaving selection mode empties
 * checkedDirPaths and rebinds every row. In selection mode a tap toggles the folder's _dirPath and
 * reports the new count back. Outside selection mode a tap goes to itemClickListener.
 * Subscriptions are added to the caller's CompositeSubscription, so they stay active until the
 * caller clears it.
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
import tv.renlera.fxconverter.database.VideoMetadataStore;
import tv.renlera.fxconverter.manager.SettingsManager;
import tv.renlera.fxconverter.model.VideoMetadata;
import tv.renlera.fxconverter.util.FileHelper;
import tv.renlera.fxconverter.util.ThumbnailCache;

public class FolderAdapter extends AdAdapter implements DataBindable {

    private ItemClickListener<VideoMetadata> itemClickListener;
    private SelectionHost selectionState;

    /**
     * Checked folders are kept by _dirPath rather than by item; toggleChecked keeps each path at
     * most once.
     */
    private List<String> checkedDirPaths = new ArrayList<>();

    /**
     * Passed to every count and latest-video query, and chooses the secret context menu.
     */
    private boolean secretMode;
    private CompositeSubscription subscriptions;
    /**
     * Copy of the show-thumbnail setting; it changes only when refreshThumbSetting is called.
     */
    private boolean showThumb;

    public FolderAdapter(List<VideoMetadata> items, ItemClickListener<VideoMetadata> itemClickListener, boolean secretMode, CompositeSubscription subscriptions, SelectionHost selectionState, NativeAdProvider nativeAdProvider) {
        super(VideoMetadata.class, nativeAdProvider, items);

        this.itemClickListener = itemClickListener;
        this.secretMode = secretMode;
        this.subscriptions = subscriptions;
        this.selectionState = selectionState;

        subscriptions.add(selectionState.observeSelectionMode(selectionMode -> {
            if (!selectionMode) {
                checkedDirPaths.clear();
            }

            // Rebinds every row so the check icons appear or disappear together with the mode.
            notifyItemRangeChanged(0, getItemCount());
        }));

        String key = MyApplication.getInstance().getString(R.string.setting_show_thumb);
        showThumb = SettingsManager.getInstance().getBoolean(key);

    }

    /**
     * Returns the live list, so changes the caller makes to it also change what the rows show.
     */
    public List<String> getCheckedDirPaths() {
        return checkedDirPaths;
    }

    public void clearCheckedDirPaths(){
        checkedDirPaths.clear();
    }

    /**
     * Re-reads the setting and rebinds all rows only when the value differs from the cached one.
     */
    public void refreshThumbSetting() {
        String key = MyApplication.getInstance().getString(R.string.setting_show_thumb);
        boolean newShowThumbValue = SettingsManager.getInstance().getBoolean(key);

        if (showThumb != newShowThumbValue) {
            showThumb = newShowThumbValue;
            notifyDataSetChanged();
        }
    }

    @Override
    @NotNull
    public RecyclerView.ViewHolder createItemViewHolder(@NotNull ViewGroup parent, int viewType) {
        return new ViewHolder(
            LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_browser_row, parent, false));
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder rvpHolder, int position) {
        // The cast relies on the holder coming from createItemViewHolder.
        ViewHolder holder = (ViewHolder) rvpHolder;

        final VideoMetadata item = (VideoMetadata) getItem(position);
        // The tag is read back in onCreateContextMenu to find the folder of the long-pressed row.
        holder.itemView.setTag(item);

        holder.tvTitle.setText(FileHelper.getDisplayDirName(item));
        holder.tvCount.setText(String.valueOf(VideoMetadataStore.countInDir(item._dirPath, secretMode)));

        if (selectionState.isSelectionMode()) {
            holder.ivCheck.setVisibility(View.VISIBLE);
        } else {
            holder.ivCheck.setVisibility(View.GONE);
        }

        // The highlight and filled check icon appear only in selection mode; in every other case
        // they are cleared so a recycled holder shows no stale check.
        if (selectionState.isSelectionMode() && checkedDirPaths.contains(item._dirPath)) {
            holder.groupChecked.setBackgroundColor(holder.groupChecked.getResources().getColor(R.color.color_control_highlight));
            holder.ivCheck.setImageResource(R.drawable.ic_appbar_select_on);
        } else {
            holder.groupChecked.setBackground(null);
            holder.ivCheck.setImageResource(R.drawable.ic_appbar_select);
        }

        // Set Thumbnail
        VideoMetadata latestMeta = VideoMetadataStore.findLatest(item._dirPath, secretMode, true);
        // findLatest returns null when the folder has no video for this mode; the row then falls
        // back to the default image.
        if (latestMeta != null) {
            String fullPath = latestMeta._fullPath;
            long playedTimeSec = latestMeta._playedTimeSec;

            if (showThumb) {
                // Set before either branch so that a pending callback from this holder's earlier
                // bind no longer matches and is ignored.
                holder.loadingPath = fullPath;
                File cacheImg = ThumbnailCache.getInstance().getCacheFile(fullPath, playedTimeSec, latestMeta._fromLocal);

                if (cacheImg != null) {
                    RequestBuilder<Drawable> thumb = Glide.with(holder.itemView.getContext()).load(cacheImg);
                    thumb.apply(new RequestOptions().placeholder(R.drawable.ic_default_thumb).error(R.drawable.ic_default_thumb));
                    thumb.into(holder.ivThumb);
                } else {
                    holder.ivThumb.setImageResource(R.drawable.ic_default_thumb);

                    // Each bind with no cached file adds another subscription to the shared
                    // composite, and it stays there until the caller clears the composite.
                    subscriptions.add(
                        ThumbnailCache.getInstance().observeThumbnail(fullPath, playedTimeSec, latestMeta._fromLocal, pair -> {
                            // Example: a holder bound to folder A is recycled to folder B before
                            // A's thumbnail arrives. pair.first is then A's path and loadingPath
                            // is B's, so A's image is not drawn into B's row.
                            if (pair.first.equalsIgnoreCase(holder.loadingPath)) {
                                RequestBuilder<Drawable> thumb = Glide.with(holder.itemView.getContext()).load(pair.second);
                                thumb.apply(new RequestOptions().placeholder(R.drawable.ic_default_thumb).error(R.drawable.ic_default_thumb));
                                thumb.into(holder.ivThumb);
                            }
                        }));
                }
            } else {
                holder.ivThumb.setImageResource(R.drawable.ic_default_thumb);
            }
        } else {
            // A recycled row drops the earlier folder's image and its pending thumbnail.
            holder.loadingPath = null;
            holder.ivThumb.setImageResource(R.drawable.ic_default_thumb);
        }
    }

    /**
     * Adds the folder's path if absent and removes it if present, rebinds only that row, then
     * reports checked count against the number of non-ad rows.
     */
    public void toggleChecked(VideoMetadata item) {
        if (!checkedDirPaths.contains(item._dirPath)) {
            checkedDirPaths.add(item._dirPath);
        } else {
            checkedDirPaths.remove(item._dirPath);
        }

        notifyItemChanged(indexOfItem(item));

        selectionState.onSelectionCountChanged(checkedDirPaths.size(), getNonAdCount());
    }

    /**
     * Clearing first means select-all never adds a path twice. When checked is true, each item
     * with a non-null _fullPath contributes its _dirPath.
     */
    public void setAllChecked(boolean checked) {
        checkedDirPaths.clear();

        if (checked) {
            for (int i = 0; i < getItemCount(); i++) {
                VideoMetadata item = (VideoMetadata) getItem(i);

                if (item._fullPath != null) {
                    checkedDirPaths.add(item._dirPath);
                }
            }
        }

        notifyItemRangeChanged(0, getItemCount());
        selectionState.onSelectionCountChanged(checkedDirPaths.size(), getNonAdCount());
    }

    /**
     * An inner class, so the click and menu handlers can reach the adapter's selection state,
     * listener and secretMode.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        @BindView(R.id.tv_title)
        TextView tvTitle;

        @BindView(R.id.tv_count)
        TextView tvCount;

        @BindView(R.id.iv_thumb)
        ImageView ivThumb;

        @BindView(R.id.iv_check)
        ImageView ivCheck;

        @BindView(R.id.group_checked)
        View groupChecked;

        @BindView(R.id.group_ad)
        ViewGroup groupAd;

        @BindView(R.id.group_list)
        View groupList;

        /**
         * Full path of the video whose thumbnail this row waits for; null when the bound folder
         * has no latest video.
         */
        String loadingPath = null;

        public ViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);

            itemView.setOnCreateContextMenuListener(this);
            itemView.setOnClickListener(v -> {
                // getAdapterPosition can be -1 while the layout is pending, so taps with positions
                // outside the list are dropped.
                int pos = getAdapterPosition();

                if (pos >= 0 && pos < getItemCount()) {
                    VideoMetadata item = (VideoMetadata) getItem(pos);

                    if (selectionState.isSelectionMode()) {
                        toggleChecked(item);
                    } else {
                        // Passes the title as shown, which may be a renamed display name rather
                        // than the stored one.
                        itemClickListener.onItemClick(v, tvTitle.getText().toString(), item);
                    }
                }
            });

        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Long-press gives no menu while selecting.
            if (selectionState.isSelectionMode()) return;

            VideoMetadata item = (VideoMetadata) v.getTag();
            String folderTitle = FileHelper.getDisplayDirName(item);
            menu.setHeaderTitle(folderTitle);

            // A folder counts as renamed when its stored _displayDirName differs, ignoring case,
            // from the name FileHelper shows.
            boolean _isRenamedDir = !item._displayDirName.equalsIgnoreCase(folderTitle);

            // In secret mode the secret menu is used whether or not the folder is renamed.
            if (secretMode) {
                ((Activity)v.getContext()).getMenuInflater().inflate(R.menu.context_folder_secret, menu);
            } else  {
                if (_isRenamedDir) {
                    ((Activity)v.getContext()).getMenuInflater().inflate(R.menu.context_folder_system, menu);
                } else {
                    ((Activity)v.getContext()).getMenuInflater().inflate(R.menu.context_folder, menu);
                }
            }

            // Attaches the row view, which carries the folder's VideoMetadata as its tag, to every
            // menu item.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item2 = menu.getItem(i);
                item2.setActionView(v);
            }
        }
    }
}
