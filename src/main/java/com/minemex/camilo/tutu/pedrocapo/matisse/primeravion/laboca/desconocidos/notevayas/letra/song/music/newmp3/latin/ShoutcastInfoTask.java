package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/** SKELETON (issue 6). */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    public interface Listener {
        void onShoutcastInfo(DownloadResult result);
    }

    public ShoutcastInfoTask(Listener listener) {
    }

    @Override
    protected Object doInBackground(String... params) {
        return null;
    }
}
