package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.content.Context;

import java.io.File;

/**
 * Where the audio cache lives and whether it is used. The app has no settings screen for it, so
 * caching is on and preloading of queued tracks is off. The cache's static helpers take no context,
 * so AudioCacheService and the services it starts hand theirs over with init.
 */
public class AudioCacheSettings {
    private static volatile Context appContext;

    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    static Context getContext() {
        return appContext;
    }

    public static boolean isCachingEnabled() {
        return true;
    }

    public static boolean isPreloadEnabled() {
        return false;
    }

    /** The folder of the cached files, or "" before any context was handed over. */
    static String getCacheDirectory() {
        Context context = appContext;
        return context == null ? "" : new File(context.getCacheDir(), "audio").getAbsolutePath();
    }
}
