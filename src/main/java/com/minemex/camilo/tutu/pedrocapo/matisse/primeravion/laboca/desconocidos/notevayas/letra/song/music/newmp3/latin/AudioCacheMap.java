package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/** SKELETON (issue 8): the cache index. */
public class AudioCacheMap {
    public interface CacheDeleteCallback {
        void onDeleted(String key, String filename, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public ItemStatusListener statusListener;
    public CacheDeleteCallback deleteCallback;

    public AudioCacheMap(int capacity, CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public void mergeFrom(AudioCacheMap other) { }
    public boolean contains(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; }
    public void setStatus(String key, CacheItem.Status status) { }
    public void setDownloaded(String key, boolean downloaded) { }
    public boolean isDownloaded(String key) { return false; }
    public void setProgress(String key, int progress) { }
    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) { }
    public String getPath(String key) { return ""; }
    public void setPath(String key, String path) { }
    public String createPath(String key) { return ""; }
    public String getSavePath(String key) { return ""; }
    public String getDirectory() { return ""; }
}
