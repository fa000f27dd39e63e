/*
 * Renders one launcher screen under Robolectric and reports on it. start resolves the screen's
 * class from the manifest's launcher entries, builds it, lets the main looper run, then hands the
 * activity to describe for a text summary and to draw for a picture. describe and draw are static
 * and package-visible; they look up the recycler, seek bar and control views by id, and read
 * shuffle and repeat from AudioService.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.stubs.RadioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start: launches one screen (-Dscreen=Audio606376, the default) through its MAIN/LAUNCHER
 * entry in the manifest, with the stand-in radio host running, lets it settle, prints what it
 * shows and writes a picture of it to target/<screen>.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartScreen {
    /** How long the player's decoder reports each track to last, as a device would. */
    private static final int TRACK_MILLIS = 185000;

    @Test
    public void start() throws Exception {
        // The property value must be a class's simple name inside the app package, since
        // launcherIntent matches it against pkg + "." + screen.
        String screen = System.getProperty("screen", "Audio606376");
        // Every source reports 185000 ms, so time_total should read 3:05 for any track.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Started before Host.start and the launch, so the screen finds the radio host from its
        // first request.
        RadioServer radio = ScreenTest.startRadio(new RadioServer());
        try {
            Host.start();
            Intent launcher = launcherIntent(screen);
            Class<? extends Activity> type =
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
            // Pump, then run three seconds of main looper time so delayed posts fire, then pump
            // again for the work those posts queued.
            Host.pump();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Host.pump();
            System.out.println(describe(activity));
            // Relative to the working directory, so the file lands in the build's target folder.
            File png = new File("target", screen + ".png");
            draw(activity, png);
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            radio.stop();
        }
    }

    /** The launcher's intent for the screen, as the manifest declares it. */
    private static Intent launcherIntent(String screen) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Restricted to this package, so only the app's own launcher entries are scanned.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(pkg);
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        for (ResolveInfo entry : entries) {
            // A screen not declared as MAIN/LAUNCHER is rejected even if its class exists.
            if (entry.activityInfo.name.equals(pkg + "." + screen)) {
                return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(pkg, entry.activityInfo.name);
            }
        }
        throw new IllegalArgumentException(screen + " is not a launcher entry of the manifest");
    }

    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("Screen: ").append(activity.getClass().getSimpleName()).append('\n');
        out.append("Title: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle())
                .append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The count is the adapter's total while the loop only prints laid-out children: 40 tracks
        // with 8 rows on screen prints "Rows (40)" followed by 8 lines.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        out.append("Rows (").append(count).append("):\n");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Adapter position plus one gives 1-based numbering that stays right after scrolling.
            out.append("  ").append(list.getChildAdapterPosition(row) + 1).append(". ")
                    .append(text(row, R.id.title));
            if (row.findViewById(R.id.description).getVisibility() == View.VISIBLE) {
                out.append(" | ").append(text(row, R.id.description));
            }
            if (row.findViewById(R.id.playing_indicator).getVisibility() == View.VISIBLE) {
                out.append("  [now playing]");
            }
            // A row layout may have no cache_status view, so null is checked before visibility.
            TextView cache = row.findViewById(R.id.cache_status);
            if (cache != null && cache.getVisibility() == View.VISIBLE) {
                out.append("  [").append(cache.getText()).append(']');
            }
            out.append('\n');
        }
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        out.append("Controls: \"").append(text(activity.getWindow().getDecorView(), R.id.track_title))
                .append("\" ").append(text(activity.getWindow().getDecorView(), R.id.time_current))
                .append(" / ").append(text(activity.getWindow().getDecorView(), R.id.time_total))
                .append(", seek bar ").append(seekBar.getProgress()).append('/')
                .append(seekBar.getMax()).append(seekBar.isEnabled() ? "" : " (disabled)")
                .append(", shows ")
                .append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE
                        ? "play" : "pause")
                .append(", shuffle ").append(Host.service(AudioService.class).getShuffleMode())
                .append(", repeat ").append(Host.service(AudioService.class).getRepeatMode())
                .append('\n');
        return out.toString();
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A missing view gives an empty string, so one absent control does not stop the summary.
        return view == null ? "" : view.getText().toString();
    }

    /** Draws the window as the screen shows it and writes it as a PNG. */
    static void draw(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // A window not yet laid out is measured at 1080 by 1920, which is 360dp by 640dp at
        // xxhdpi's factor of 3, matching the @Config qualifiers.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
        }
        // ARGB_8888 keeps the alpha channel, so transparent areas stay transparent in the PNG.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates target if it is missing, so the write does not fail on a clean checkout.
        png.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
