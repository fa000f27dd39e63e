package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/** SKELETON (issue 6). */
public class DownloadHelper {
    public interface DownloadCallback {
        void onDownloaded(DownloadResult downloadResult);

        void onError(String url, int statusCode);
    }
}
