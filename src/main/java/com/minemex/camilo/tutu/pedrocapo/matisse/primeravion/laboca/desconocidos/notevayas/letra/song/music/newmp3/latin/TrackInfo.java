package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/** SKELETON (issue 6): a track's tags. */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
