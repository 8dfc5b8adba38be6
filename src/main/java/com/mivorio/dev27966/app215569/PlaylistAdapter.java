package com.mivorio.dev27966.app215569;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, each from the screen's row layout: the track's title, its
 * download state, and a marker on the current track. A tap on a row goes to the ItemClickListener;
 * a long press builds the row's menu, first through the TrackContextMenuListener, then with the
 * play and download entries that fit the track and its state in the shared cache. Their group ids
 * are those the screens' onContextItemSelected handles, and the item id is the track's position.
 * While its list is in a window, the rows are bound again on each change of a track's cache state
 * that the cache service reports.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /** the cache index every screen selects */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View list) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215569.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev27966.app215569.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
        }

        @Override
        public void onViewDetachedFromWindow(View list) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return the track at the position, or null for a position outside the list
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView list) {
        list.addOnAttachStateChangeListener(windowListener);
        if (list.isAttachedToWindow()) {
            windowListener.onViewAttachedToWindow(list);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView list) {
        list.removeOnAttachStateChangeListener(windowListener);
        windowListener.onViewDetachedFromWindow(list);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.status.setText(getStatusText(getCacheItem(item)));
        holder.marker.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * @return the track's entry in the shared cache, or an empty one while that cache is not loaded
     */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    private String getStatusText(CacheItem cacheItem) {
        if (cacheItem.downloaded) {
            return context.getString(R.string.playlist_row_downloaded);
        }
        switch (cacheItem.state) {
            case QUEUED:
                return context.getString(R.string.playlist_row_queued);
            case DOWNLOADING:
                return context.getString(R.string.status_downloading);
            case ERROR:
                return context.getString(R.string.playlist_row_download_failed);
            default:
                return "";
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.DividerFilter {
        final TextView title;
        final TextView status;
        final View marker;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            status = row.findViewById(R.id.row_status);
            marker = row.findViewById(R.id.row_marker);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            itemClickListener.onTrackSelected(getAdapterPosition());
        }

        /**
         * Play, or play the downloaded file; pause, stop and restart on the current track; and for
         * a downloadable track that is not a live stream, download (and play), cancel the
         * download while it is queued or running, or delete the downloaded file.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextMenuListener.onCreateTrackContextMenu(menu, position);
            AudioItem item = getItem(position);
            if (item == null) {
                return;
            }
            CacheItem cacheItem = getCacheItem(item);
            if (cacheItem.downloaded) {
                menu.add(15, position, 0, R.string.playlist_menu_play_download);
            } else {
                menu.add(14, position, 0, R.string.playlist_menu_play);
            }
            if (playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.playlist_menu_pause);
                menu.add(17, position, 0, R.string.playlist_menu_stop);
                menu.add(18, position, 0, R.string.playlist_menu_restart);
            }
            if (item.isDownloadable() && !item.type.isLiveStream()) {
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.playlist_menu_cancel_download);
                } else if (cacheItem.downloaded) {
                    menu.add(19, position, 0, R.string.playlist_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.playlist_menu_download_and_play);
                    menu.add(12, position, 0, R.string.playlist_menu_download);
                }
            }
        }

        /**
         * Every row is set off from the one above it.
         */
        @Override
        public boolean accept() {
            return true;
        }
    }
}
