package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call, so no two intents share one.
 */
public class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1000);

    public static int next() {
        return next.getAndIncrement();
    }
}
