package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/** SKELETON (issue 6). */
public class UrlTagTask extends TrackInfoTask<String> {
    public UrlTagTask(TrackInfoTask.Listener listener) {
    }

    @Override
    protected Object doInBackground(String... params) {
        return null;
    }
}
