package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/**
 * How AudioService plays a track: streamed from where it is.
 */
public enum PlayerType {
    STREAM
}
