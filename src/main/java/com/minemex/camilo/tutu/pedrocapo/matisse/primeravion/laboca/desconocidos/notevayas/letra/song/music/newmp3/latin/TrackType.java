package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/**
 * The kind of a track, as named by the tokens of the *_track_types arrays.
 */
public enum TrackType {
    /** A file bundled in the assets, under the playlist's folder. */
    ASSET("asset"),
    /** An audio file at a URL, which can be downloaded into the cache. */
    FILE("file"),
    /** A live stream at a URL. */
    STREAM("stream"),
    /** A playlist file at a URL, expanded into the tracks it lists. */
    PLAYLIST("playlist");

    final String token;

    TrackType(String token) {
        this.token = token;
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }

    public boolean isExpandable() {
        return this == PLAYLIST;
    }

    /** An unknown or missing token is a remote file. */
    public static TrackType fromToken(String token) {
        for (TrackType type : values()) {
            if (type.token.equalsIgnoreCase(token == null ? "" : token.trim())) {
                return type;
            }
        }
        return FILE;
    }
}
