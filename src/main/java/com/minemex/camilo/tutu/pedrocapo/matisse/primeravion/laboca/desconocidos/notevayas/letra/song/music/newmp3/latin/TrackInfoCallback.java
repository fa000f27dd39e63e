package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/** SKELETON (issue 6). */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
