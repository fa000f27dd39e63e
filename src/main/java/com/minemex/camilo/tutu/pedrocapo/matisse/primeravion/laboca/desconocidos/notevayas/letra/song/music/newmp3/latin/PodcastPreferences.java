/*
 * Answers which kind of player to use for playback, the same answer for every caller.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        // The context goes unread, so no stored setting can change this answer.
        return PlayerType.STREAM;
    }
}
