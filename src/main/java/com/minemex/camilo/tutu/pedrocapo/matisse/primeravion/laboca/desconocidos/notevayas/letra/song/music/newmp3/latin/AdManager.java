package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * SKELETON (issue 5): places content ads through the ad service stand-in.
 */
public class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
