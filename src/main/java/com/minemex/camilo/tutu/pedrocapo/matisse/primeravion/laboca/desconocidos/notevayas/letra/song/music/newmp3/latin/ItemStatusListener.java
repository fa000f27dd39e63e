package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/** SKELETON (issue 8): hears a cache item's status changes. */
public interface ItemStatusListener {
    void onItemStatusChanged(String key, CacheItem.Status status);
}
