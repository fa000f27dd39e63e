package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/** The tags of a track: "" for each tag the track lacks. */
public class TrackInfo {
    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    TrackInfo(String title, String album, String artist, String year) {
        this.title = title == null ? "" : title;
        this.album = album == null ? "" : album;
        this.artist = artist == null ? "" : artist;
        this.year = year == null ? "" : year;
    }

    /** True when the track has none of the four tags. */
    public boolean isEmpty() {
        return title.length() == 0 && album.length() == 0 && artist.length() == 0
                && year.length() == 0;
    }
}
