package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/** SKELETON (issue 6): a live stream server's statistics. */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle = "";

    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
