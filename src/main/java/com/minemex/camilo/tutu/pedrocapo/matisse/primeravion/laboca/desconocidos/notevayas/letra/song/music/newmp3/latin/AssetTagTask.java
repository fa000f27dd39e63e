package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.content.res.AssetFileDescriptor;

/** SKELETON (issue 6). */
public class AssetTagTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTagTask(TrackInfoTask.Listener listener) {
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        return null;
    }
}
