/*
 * Shows the player's video list. Each row has a title, a format taken from the MIME subtype, a
 * size, a duration and a thumbnail. The row whose _fullPath matches playingVideo, ignoring case,
 * is drawn yellow with a playing marker; every other row shows a progress bar. Items are copied
 * into the adapter's own list. setItems and updateItems replace the contents and rebind
 * everything, updateItem swaps one entry, and setPlayingVideo rebinds the old and new playing
 * rows. Taps on a thumbnail go to one shared listener, and the row's VideoMetadata is the tag on
 * the tapped view.
 */
package tv.renlera.fxconverter.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

import rx.subscriptions.CompositeSubscription;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.model.VideoMetadata;
import tv.renlera.fxconverter.util.FormatUtils;
import tv.renlera.fxconverter.util.ThumbnailCache;

public class PlayerMovListAdapter extends RecyclerView.Adapter<PlayerMovListAdapter.ViewHolder> {

    // Data
    private List<VideoMetadata> items = new ArrayList<>();

    // Misc
    private CompositeSubscription subscriptions;

    private View.OnClickListener itemClickListener;
    /**
     * Must be non-null by the time rows bind, since onBindViewHolder reads its _fullPath for every
     * row.
     */
    private VideoMetadata playingVideo;

    public PlayerMovListAdapter(VideoMetadata playingVideo, List<VideoMetadata> items, CompositeSubscription subscriptions, View.OnClickListener itemClickListener) {
        this.subscriptions = subscriptions;
        this.playingVideo = playingVideo;
        this.itemClickListener = itemClickListener;
        this.items.addAll(items);
    }

    public void setItems(List<VideoMetadata> items) {
        this.items.clear();
        this.items.addAll(items);

        notifyDataSetChanged();
    }

    /**
     * Replaces the whole contents and rebinds every row, just as setItems does.
     */
    public void updateItems(List<VideoMetadata> newItems) {
        List<VideoMetadata> oldItems = new ArrayList<>();
        oldItems.addAll(this.items);

        this.items.clear();
        this.items.addAll(newItems);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * indexOf matches by equals. The matching entry is replaced by the given object at the same
     * position, so the next bind reads its new fields. With notify false, the caller chooses when
     * to rebind; without a match nothing changes.
     */
    public void updateItem(VideoMetadata id, boolean notify) {
        int pos = items.indexOf(id);

        if (pos >= 0) {
            items.remove(pos);
            items.add(pos, id);

            if (notify)
                notifyItemChanged(pos);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(
            LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_player_mov_list, parent, false));
    }

    /**
     * First rebinds the old playing row. If the new video differs, it is stored and its row is
     * rebound too. Passing the same video again rebinds only its row, which refreshes its playing
     * or refresh flag.
     */
    public void setPlayingVideo(VideoMetadata playingVideo) {
        if (this.playingVideo != null) {
            notifyItemChanged(items.indexOf(this.playingVideo));
        }

        if (this.playingVideo == null || !this.playingVideo.equals(playingVideo)) {
            this.playingVideo = playingVideo;
            notifyItemChanged(items.indexOf(playingVideo));
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<VideoMetadata> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VideoMetadata item = items.get(position);
        String fullPath = item._fullPath;
        long playedTimeSec = item._playedTimeSec;

        holder.tvTitle.setText(item._displayFileName);
        // The subtype is upper-cased, so a subtype of "mp4" shows "MP4". An "unknown" subtype, in
        // any case, shows as empty text.
        String format = FormatUtils.getMimeSubtype(item._mimeType).toUpperCase();
        format = format.equalsIgnoreCase("unknown") ? "" : format;
        holder.tvFormat.setText(format);
        holder.tvSize.setText(FormatUtils.formatFileSize(item._size));
        holder.tvDuration.setText(FormatUtils.formatDuration(item._duration));

        holder.groupThumb.setTag(item);

        if (item._fullPath.equalsIgnoreCase(playingVideo._fullPath)) {
            holder.tvTitle.setTextColor(0xFFFFE341);
            holder.tvFormat.setTextColor(0xFFFFE341);
            holder.tvSize.setTextColor(0xFFFFE341);
            holder.tvDuration.setTextColor(0xFFFFE341);
            holder.ivThumbPlaying.setVisibility(View.VISIBLE);
            // A fully played video shows the refresh flag instead of the playing flag.
            if (item._playedPercent >= 100) {
                holder.ivThumbPlaying.setImageResource(R.drawable.player_flag_refresh);
            } else {
                holder.ivThumbPlaying.setImageResource(R.drawable.player_flag_playing);
            }
            holder.pbPlayed.setVisibility(View.GONE);
        } else {
            holder.tvTitle.setTextColor(0xFF989B9F);
            holder.tvFormat.setTextColor(0xFF989B9F);
            holder.tvSize.setTextColor(0xFF989B9F);
            holder.tvDuration.setTextColor(0xFF989B9F);
            holder.ivThumbPlaying.setVisibility(View.GONE);
            holder.pbPlayed.setVisibility(View.VISIBLE);
        }

        // Set Thumb
        File cacheImg = ThumbnailCache.getInstance().getCacheFile(fullPath, playedTimeSec, item._fromLocal);
        // Recorded before the cache check so a callback from this holder's earlier bind no longer
        // matches at the comparison below and is ignored.
        holder.fullPath = fullPath;

        if (cacheImg != null) {
            RequestBuilder<Drawable> thumb = Glide.with(holder.itemView.getContext()).load(cacheImg);
            thumb.apply(new RequestOptions().placeholder(R.drawable.default_thumb).error(R.drawable.default_thumb));
            thumb.into(holder.ivThumb);
        } else {
            holder.ivThumb.setImageResource(R.drawable.default_thumb);

            // Each bind with no cached file adds another subscription to the caller's composite,
            // and it stays there until the caller clears it.
            subscriptions.add(
                ThumbnailCache.getInstance().observeThumbnail(fullPath, playedTimeSec, item._fromLocal, pair -> {
                    if (pair.first.equalsIgnoreCase(holder.fullPath)) {
                        RequestBuilder<Drawable> thumb = Glide.with(holder.itemView.getContext()).load(pair.second);
                        thumb.apply(new RequestOptions().placeholder(R.drawable.default_thumb).error(R.drawable.default_thumb));
                        thumb.into(holder.ivThumb);
                    }
                }));
        }

        // Progress
        if (item._fromLocal) {
            // Local items use duration divided by 1000 as the maximum and played seconds as the
            // progress: _duration 90000 gives max 90, and _playedTimeSec 45 fills half the bar.
            holder.pbPlayed.setMax((int)(item._duration / 1000));
            holder.pbPlayed.setProgress((int)item._playedTimeSec);
        } else {
            // Other items use a 0–100 percent scale instead.
            holder.pbPlayed.setMax(100);
            holder.pbPlayed.setProgress(item._playedPercent);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Path this holder is currently bound to, compared against thumbnail callbacks.
         */
        String fullPath = null;

        @BindView(R.id.tv_title)
        TextView tvTitle;

        @BindView(R.id.tv_format)
        TextView tvFormat;

        @BindView(R.id.tv_size)
        TextView tvSize;

        @BindView(R.id.tv_duration)
        TextView tvDuration;

        @BindView(R.id.iv_thumb)
        ImageView ivThumb;

        @BindView(R.id.iv_thumb_playing)
        ImageView ivThumbPlaying;

        @BindView(R.id.group_thumb)
        RelativeLayout groupThumb;

        @BindView(R.id.pb_played)
        ProgressBar pbPlayed;

        public ViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
            // Every holder shares the one listener, set once here rather than on each bind.
            groupThumb.setOnClickListener(itemClickListener);
        }
    }
}
