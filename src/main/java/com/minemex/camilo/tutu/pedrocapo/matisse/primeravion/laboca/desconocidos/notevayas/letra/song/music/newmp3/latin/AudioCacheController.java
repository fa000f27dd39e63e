package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.PendingIntent;

/** What a client may ask of the audio cache. Items are keyed by their track URL. */
public interface AudioCacheController {
    /** Selects the cache index file the items are kept in, loading it when it is not in memory. */
    void switchToCache(String key);
    String getCacheDirectory();
    /** The path of a cached file's name in the cache directory. */
    String getCacheFilePath(String fileName);
    /** Sets the item's downloaded flag. */
    void setItemFlag(String url, boolean downloaded);
    void setItemStatus(String key, CacheItem.Status status);
    void setItemProgress(String key, int progress);
    void setItemProgressStatus(String key, int progress, CacheItem.Status status);
    /** Keeps where playback of the track stands, in ms. */
    void setPlaybackPosition(String key, int position);
    CacheItem getItem(String key);
    boolean containsItem(String key);
    boolean isDownloaded(String key);
    String getItemPath(String key);
    String getItemSavePath(String key);
    boolean download(String fromUri);
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    void cancelDownload(String key);
    boolean deleteItem(String key);
    /** Merges the items of another index file into the current one and deletes that file. */
    void mergeAndDelete(String key);
}
