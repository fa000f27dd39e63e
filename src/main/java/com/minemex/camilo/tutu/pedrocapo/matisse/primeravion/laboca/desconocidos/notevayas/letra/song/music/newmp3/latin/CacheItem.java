package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/**
 * One track in the audio cache, keyed by its URL. The screens read a copy of it.
 */
public class CacheItem {
    /** Where a track is in the download and playback cycle. */
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public String url = "";
    /** The cached file's name in the cache directory; empty until a download is set up. */
    public String filePath = "";
    /** True while the cached file is complete and can be played instead of the URL. */
    public boolean saved;
    public Status status = Status.NONE;
    public int progress;
    /** Where playback of the track stands, in ms. */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.url = url;
        item.filePath = filePath;
        item.saved = saved;
        item.status = status;
        item.progress = progress;
        item.position = position;
        return item;
    }

    /** The row text for this state (queued, downloading, downloaded), or 0 for none. */
    public int getStatusText() {
        if (status == Status.DOWNLOADING) {
            return R.string.cache_status_downloading;
        }
        if (status == Status.QUEUED) {
            return R.string.cache_status_queued;
        }
        return saved ? R.string.cache_status_downloaded : 0;
    }
}
