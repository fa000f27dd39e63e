package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The list of a screen's playlist, one row a track. The current track's title is bold, and the
 * playing indicator shows while it plays or is paused. A tap goes to the screen's onTrackClick; a
 * long press builds the row's menu through the screen's onCreateTrackContextMenu and then adds
 * the playback and cache actions that apply to the row, which the screen's onContextItemSelected
 * handles by group, with the row's position as the item id.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /** The context-menu groups of the screens' onContextItemSelected. */
    static final int GROUP_DOWNLOAD_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_STREAM = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESTART = 18;
    static final int GROUP_DELETE = 19;

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist,
                            int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        bindCacheStatus(holder, item);
        holder.title.setTypeface(null,
                playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        switch (getState(position)) {
            case Preparing:
            case Playing:
                holder.playingIndicator.setImageResource(android.R.drawable.ic_media_play);
                holder.playingIndicator.setVisibility(View.VISIBLE);
                break;
            case Paused:
                holder.playingIndicator.setImageResource(android.R.drawable.ic_media_pause);
                holder.playingIndicator.setVisibility(View.VISIBLE);
                break;
            default:
                holder.playingIndicator.setVisibility(View.GONE);
                break;
        }
    }

    /** The player state of a row: the playlist's for its current track, Stopped for the others. */
    private AudioService.AUDIO_STREAM_STATES getState(int position) {
        return playlist.isCurrentIndex(position) && playlist.playerState != null
                ? playlist.playerState : AudioService.AUDIO_STREAM_STATES.Stopped;
    }

    /** Shows the row's cache state (queued, downloading or downloaded); hidden when it has none. */
    private void bindCacheStatus(TrackHolder holder, AudioItem item) {
        TextView status = holder.itemView.findViewById(R.id.cache_status);
        if (status != null) {
            int text = item.isDownloadable() ? cacheItemOf(item).getStatusText() : 0;
            status.setVisibility(text == 0 ? View.GONE : View.VISIBLE);
            if (text != 0) {
                status.setText(text);
            }
        }
    }

    /** A row's entry in the shared audio cache; an empty one when the cache is not loaded. */
    CacheItem cacheItemOf(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED);
        return cache == null ? CacheItem.empty() : cache.getItem(item.url);
    }

    /**
     * The playback and cache actions that apply to a row. The current track offers pause (or play
     * while paused), stop and, unless it is a live stream, restart; any other row offers play for
     * a file on the device and stream for one at a URL. A remote file offers download and play and
     * download, cancel while a download is queued or running, and delete once it is cached.
     */
    void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = playlist == null ? null : playlist.getItem(position);
        if (item == null) {
            return;
        }
        boolean liveStream = item.trackType.isLiveStream();
        boolean downloadable = item.isDownloadable() && !liveStream;
        CacheItem cacheItem = downloadable ? cacheItemOf(item) : CacheItem.empty();
        switch (getState(position)) {
            case Preparing:
            case Playing:
                menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                addStopAndRestart(menu, position, liveStream);
                break;
            case Paused:
                menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                addStopAndRestart(menu, position, liveStream);
                break;
            default:
                if (item.isAsset() || cacheItem.saved) {
                    menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                } else {
                    menu.add(GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                }
                break;
        }
        if (downloadable) {
            if (cacheItem.status == CacheItem.Status.QUEUED
                    || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0,
                        R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.saved) {
                menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
            } else {
                menu.add(GROUP_DOWNLOAD_PLAY, position, 0,
                        R.string.audio_context_menu_download_play);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    private static void addStopAndRestart(ContextMenu menu, int position, boolean liveStream) {
        menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        if (!liveStream) {
            menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView playingIndicator;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            playingIndicator = row.findViewById(R.id.playing_indicator);
            row.setOnClickListener(v -> clickListener.onTrackClick(getAdapterPosition()));
            row.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    contextMenuListener.onCreateTrackContextMenu(menu, position);
                    addTrackActions(menu, position);
                }
            });
        }
    }
}
