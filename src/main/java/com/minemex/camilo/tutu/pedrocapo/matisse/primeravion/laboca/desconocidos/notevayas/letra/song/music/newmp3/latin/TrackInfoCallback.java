package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/** Hears the tags that a tag lookup (AssetTagTask, UrlTagTask) read. */
public interface TrackInfoCallback {
    /** trackInfo holds the tags read; it is null when the track could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
