package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: sets the screen's content, shows its toolbar as the action bar (with Up when
 * a parent screen can be reached), and calls the screen's hooks once its onCreate is over: the
 * toolbar's colour (onToolbarSwatchReady) and the delayed ad load (onDelayedAdLoad).
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Tells whether a screen's parent screens can be reached with Up. */
    public static class ParentHelper {
        /**
         * True when one of the screen's parent class names is an existing screen class other than
         * the screen itself. The style name does not change the answer: every screen here uses
         * the one AppCompat style.
         */
        public boolean isReachable(Activity activity, String style) {
            return getParentClass(activity) != null;
        }

        /** The first parent screen class that exists, or null. */
        static Class<? extends Activity> getParentClass(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            for (String name : names == null ? new String[0] : names) {
                if (name == null || name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    Class<?> type = Class.forName(name);
                    if (Activity.class.isAssignableFrom(type)) {
                        return type.asSubclass(Activity.class);
                    }
                } catch (ClassNotFoundException e) {
                    // Not a screen of this build: look at the next name.
                }
            }
            return null;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The screen's onCreate is over here, so its views exist: the toolbar's colour goes to the
     * screen as its swatch, before the services connect and set the controls' state. Text colours
     * are left to the screen (-1), which reads them from the toolbar theme. The delayed ad load is
     * posted to run after creation.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = isToolbarEnabled() ? findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            onToolbarSwatchReady(getColor(toolbar.getBackground()), -1);
        }
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** A plain colour background's colour; -1 (no swatch) for any other drawable. */
    private static int getColor(Drawable background) {
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Fully qualified class names of the screens Up may lead to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Called after the screen's onCreate with the toolbar's colour (-1 when it has no plain
     * colour) and -1 for the text colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    }

    /** Called on the main thread once creation is over, so a screen can load its ads late. */
    public void onDelayedAdLoad() {
    }

    /** Ends a screen's onCreateOptionsMenu; there is no search item to add. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up returns to the first parent screen that exists. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<? extends Activity> parent = ParentHelper.getParentClass(this);
            if (parent != null) {
                startActivity(new Intent(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
