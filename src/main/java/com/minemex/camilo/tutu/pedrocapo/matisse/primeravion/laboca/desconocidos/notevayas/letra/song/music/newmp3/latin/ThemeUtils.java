package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads theme attributes and picks control colours that stay readable on them.
 */
public class ThemeUtils {
    private static final int LIGHT_CONTROL_COLOR = 0xDFFFFFFF;
    private static final int DARK_CONTROL_COLOR = 0xDF000000;

    /** The resource an attribute of the current theme points at, or 0 when it is not set. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The colour an attribute of the current theme resolves to, or 0 when it is not set. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return 0;
    }

    /** Whether a theme draws light text on a dark background. */
    public static boolean isDarkTheme(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId,
                new int[]{android.R.attr.textColorPrimary});
        try {
            int textColor = values.getColor(0, Color.BLACK);
            return luminance(textColor) > 0.5;
        } finally {
            values.recycle();
        }
    }

    public static int getControlColor(boolean darkTheme) {
        return darkTheme ? LIGHT_CONTROL_COLOR : DARK_CONTROL_COLOR;
    }

    /** The primary colour at half its opacity, for indicators that are off. */
    public static int getSecondaryControlColor(boolean darkTheme, int primaryColor) {
        return (primaryColor & 0x00FFFFFF) | 0x80000000;
    }

    private static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
    }
}
