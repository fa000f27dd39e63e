package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/** SKELETON (issue 8): one track in the audio cache. */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public String url = "";
    public String filePath = "";
    public boolean saved;
    public Status status = Status.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
