package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/** Hears a cache item's status change. */
public interface ItemStatusListener {
    void onItemStatusChanged(String key, CacheItem.Status status);
}
