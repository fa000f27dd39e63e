package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/**
 * SKELETON (issue 8): the user's cache settings.
 */
public class AudioCacheSettings {
    public static boolean isCachingEnabled() {
        return true;
    }

    public static boolean isPreloadEnabled() {
        return false;
    }
}
