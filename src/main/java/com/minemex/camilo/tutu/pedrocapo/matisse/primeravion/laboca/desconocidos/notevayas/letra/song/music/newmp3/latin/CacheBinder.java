package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return: it hands a bound client the service.
 */
public class CacheBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public CacheBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
