/*
 * Supplies a RecyclerView with one row per track of the current Playlist. Rows and menus are
 * filled from two sources: the playlist, which knows which row is current and the player's state,
 * and the audio cache map, looked up by track uri. Each holder gets its click and context-menu
 * listeners once, when it is created, and reads its position only when the event fires. Every
 * lookup tolerates a null playlist, an out-of-range row or a missing cache entry.
 */
package com.ixlerel.dev6308.app609973;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The audio screens' track list. Each row shows the track's title, description and its play or
 * download state. A tap goes to ItemClickListener; a long press opens the row's context menu,
 * built by the screen's ItemMenuListener and completed here with the download and playback groups
 * 11 to 19 that the screens handle in onContextItemSelected (item id = row position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    /** The cache file every audio screen makes current in the cache service. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which gives an empty list; setPlaylist swaps it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this call the RecyclerView keeps showing rows bound from the previous playlist.
        notifyDataSetChanged();
    }

    /** The row's track, or null when there is no playlist or no such row. */
    public AudioItem getItem(int position) {
        // A position of RecyclerView.NO_POSITION also goes through this check before any item is
        // read.
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners below read the holder's position at event time, because a recycled holder
        // is rebound to other rows.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // The screen's own items are added first, so the download and playback groups
                // appear after them.
                menuListener.onCreateItemMenu(menu, position);
                addRowActions(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);

        AudioService.PlayState playState = getPlayState(position);
        CacheItem cacheItem = getCacheItem(item);
        // A resource id of 0 means "no state". Play state wins over cache state, so a paused track
        // that is also queued for download shows "paused".
        int stateText = 0;
        if (playState == AudioService.PlayState.Playing || playState == AudioService.PlayState.Preparing) {
            stateText = R.string.audio_row_playing;
        } else if (playState == AudioService.PlayState.Paused) {
            stateText = R.string.audio_row_paused;
        } else if (isDownloading(cacheItem)) {
            stateText = R.string.audio_row_downloading;
        } else if (isDownloaded(cacheItem)) {
            stateText = R.string.audio_row_downloaded;
        }
        // When there is no state, the view is emptied and set to GONE, so a recycled row does not
        // keep old text or space.
        holder.state.setText(stateText != 0 ? context.getString(stateText) : "");
        holder.state.setVisibility(stateText != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Play, pause, stop and restart follow the row's play state; download, cancel and delete
     * follow its cache state. Live streams and tracks that cannot be downloaded get no download.
     */
    void addRowActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // The play state and the cache state are read separately, so a row can get both a playback
        // item and a download item.
        AudioService.PlayState playState = getPlayState(position);
        boolean playing = playState == AudioService.PlayState.Playing || playState == AudioService.PlayState.Preparing;
        boolean paused = playState == AudioService.PlayState.Paused;
        CacheItem cacheItem = getCacheItem(item);

        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart is also offered for a stopped track that has some cached bytes. For example, a
        // cache entry of size 1024 adds restart, and one of size 0 does not.
        if (playing || paused || (cacheItem != null && cacheItem.size > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }

        // At most one download-related group is added. An active download offers only cancel, a
        // finished one offers only delete, and downloading is offered only when neither applies.
        if (isDownloading(cacheItem)) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (isDownloaded(cacheItem)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        } else if (item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    /** The playlist's player state on its current row; every other row is stopped. */
    private AudioService.PlayState getPlayState(int position) {
        // Only the playlist's current index carries the player's state.
        return (playlist != null && playlist.isCurrentIndex(position)) ? playlist.playerState : AudioService.PlayState.Stopped;
    }

    private static CacheItem getCacheItem(AudioItem item) {
        // Every lookup uses the same fixed cache file. A null cache, a null item or a uri that is
        // absent from the map gives null.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return (cache != null && item != null && cache.containsKey(item.uri)) ? cache.getItem(item.uri) : null;
    }

    private static boolean isDownloading(CacheItem cacheItem) {
        return cacheItem != null
                && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING);
    }

    private static boolean isDownloaded(CacheItem cacheItem) {
        // The entry counts as downloaded when it is flagged available, even if its state says
        // otherwise.
        return cacheItem != null && (cacheItem.available || cacheItem.state == CacheItem.CacheState.DOWNLOADED);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (TextView) itemView.findViewById(R.id.row_state);
        }
    }
}
