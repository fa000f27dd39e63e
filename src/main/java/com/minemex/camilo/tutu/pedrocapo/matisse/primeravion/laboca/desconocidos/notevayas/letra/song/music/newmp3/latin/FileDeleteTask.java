package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/** SKELETON (issue 8): deletes a file off the main thread. */
public class FileDeleteTask {
    public interface Callback {
        void onDeleted(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    public void execute(String path) {
        callback.onDeleted(new java.io.File(path).delete());
    }
}
