package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.PendingIntent;

/** SKELETON (issue 8): what a client may ask of the audio cache. */
public interface AudioCacheController {
    void switchToCache(String key);
    String getCacheDirectory();
    void setItemFlag(String url, boolean undo);
    void setItemStatus(String key, CacheItem.Status status);
    void setItemProgress(String key, int progress);
    void setItemProgressStatus(String key, int progress, CacheItem.Status status);
    CacheItem getItem(String key);
    boolean containsItem(String key);
    boolean isDownloaded(String key);
    String getItemPath(String key);
    String getItemSavePath(String key);
    boolean download(String fromUri);
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    void cancelDownload(String key);
    boolean deleteItem(String key);
    void mergeAndDelete(String key);
}
