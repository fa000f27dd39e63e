package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/**
 * SKELETON (issue 8): network state.
 */
public class NetworkUtil {
    public static boolean isAvailable() {
        return true;
    }
}
