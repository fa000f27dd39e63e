package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.content.Context;

/**
 * Facts about the app that screens show: its name and its default colour.
 */
public class AppInfo {
    /** The theme's primary colour. */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /** The app's name, the fallback when a share text has nothing else to name. */
    public static String getAppName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
