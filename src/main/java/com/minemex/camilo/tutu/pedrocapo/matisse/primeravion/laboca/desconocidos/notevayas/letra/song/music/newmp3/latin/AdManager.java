package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import ads.ContentAdService;

/**
 * Places content ads from the ad service (stubs/ads, a stand-in that shows none) in a screen's ad
 * slot: the slot shows an ad that came, and is hidden when none came.
 */
public class AdManager {
    public static void loadContentAd(Activity activity, final LinearLayout layout) {
        if (activity == null || layout == null) {
            return;
        }
        ContentAdService.requestContentAd(activity, new ContentAdService.Listener() {
            @Override
            public void onAdLoaded(View ad) {
                layout.removeAllViews();
                layout.addView(ad);
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNoAd() {
                layout.removeAllViews();
                layout.setVisibility(View.GONE);
            }
        });
    }

    /** Asks the ad service for fresh ads on the next load. */
    public static void refresh() {
        ContentAdService.refresh();
    }
}
