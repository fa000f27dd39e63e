package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.os.AsyncTask;

/** SKELETON (issue 6): a cancellable lookup of a track's info. */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }
}
