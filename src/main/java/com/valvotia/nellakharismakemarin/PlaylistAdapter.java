/*
 * Binds each track of the playlist to a row built from the given layout, showing its title, a
 * now-playing marker and a cache label. The marker and the menu are worked out from two sources:
 * the track's record in the shared audio cache, found by URL, and the playlist's current index
 * with its player state. Rows hand taps and menu building to the listeners given at construction;
 * the row position is passed along as the menu item id, so whoever handles a selected entry knows
 * which row it was for.
 */
package com.valvotia.nellakharismakemarin;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: the title, a marker on the track that plays and the
 * track's cache state. A tap reports the row; a long press builds the row's context menu, with
 * the screen's entries first and then the playback and cache entries that apply.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Every row is redrawn, because a new playlist can change any title, marker or cache label.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return the track of a row, or null for a bad row
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * The cache record of a track in the shared audio cache
     */
    private static CacheItem cacheItem(AudioItem item) {
        // Looked up on every bind and every menu, so rows follow the cache's latest state; when no
        // cache map is available the track is treated as having no cache record.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return cache != null ? cache.getItem(item.url) : CacheItem.empty();
    }

    /**
     * A row counts as playing if the cache reports it PLAYING or STREAMING, whatever the current
     * index is, or if it is the current row and the player is Playing or Preparing.
     */
    private boolean isPlaying(int position, CacheItem.Status status) {
        AudioService.State state = playlist.playerState;
        return status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING
                || (playlist.isCurrentIndex(position) && (state == AudioService.State.Playing || state == AudioService.State.Preparing));
    }

    /**
     * The paused test works the same way: a PAUSED cache status on any row, or the current row
     * while the player is Paused.
     */
    private boolean isPaused(int position, CacheItem.Status status) {
        return status == CacheItem.Status.PAUSED
                || (playlist.isCurrentIndex(position) && playlist.playerState == AudioService.State.Paused);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        CacheItem cached = cacheItem(item);
        holder.title.setText(item.title);
        // INVISIBLE rather than GONE keeps the marker's space, so titles stay aligned whether or
        // not a row plays.
        holder.nowPlaying.setVisibility(isPlaying(position, cached.status) || isPaused(position, cached.status)
                ? View.VISIBLE : View.INVISIBLE);
        // Zero means no label. Queue, download and error states come before completeness, so a
        // complete track whose status is ERROR shows the error label.
        int state = 0;
        if (cached.status == CacheItem.Status.QUEUED) state = R.string.cache_state_queued;
        else if (cached.status == CacheItem.Status.DOWNLOADING) state = R.string.cache_state_downloading;
        else if (cached.status == CacheItem.Status.ERROR) state = R.string.cache_state_error;
        else if (cached.complete) state = R.string.cache_state_cached;
        holder.cacheState.setText(state != 0 ? context.getString(state) : "");
        // GONE removes the label's space entirely when there is nothing to show.
        holder.cacheState.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, cacheState;
        final View nowPlaying;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
            nowPlaying = row.findViewById(R.id.row_now_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            AudioItem item = getItem(position);
            // With no track the screen's listener is not called either, so the menu stays empty.
            if (item == null) return;
            menuListener.onCreateItemContextMenu(menu, position);

            CacheItem cached = cacheItem(item);
            boolean downloading = cached.status == CacheItem.Status.QUEUED || cached.status == CacheItem.Status.DOWNLOADING;
            boolean playing = isPlaying(position, cached.status), paused = isPaused(position, cached.status);
            // Download entries appear only for downloadable, non-live tracks that are neither
            // complete nor already queued or downloading.
            if (item.isDownloadable() && !item.type.isLiveStream() && !cached.complete && !downloading) {
                // Group ids 11 to 19 tell the entries apart and the item id carries the row. For
                // example, a paused current track with some progress gets Resume, Stop and
                // Restart, but not Play.
                menu.add(11, position, 0, R.string.audio_context_menu_download_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (downloading) menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            if (!playing && !paused) menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (paused) menu.add(15, position, 0, R.string.audio_context_menu_resume);
            if (playing) menu.add(16, position, 0, R.string.audio_context_menu_pause);
            if (playing || paused) menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (playing || paused || cached.progress > 0)
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            if (cached.complete) menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
        }
    }
}
