package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/** A live stream server's statistics, as ShoutcastInfoTask read them from its statistics page. */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the server has a source streaming to it, 0 otherwise. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    DownloadResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one result that stands for no statistics; callers compare with it by reference. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song on air; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
