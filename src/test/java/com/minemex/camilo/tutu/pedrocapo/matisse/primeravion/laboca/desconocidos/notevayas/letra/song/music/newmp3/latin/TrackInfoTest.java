/*
 * Parameterized Robolectric tests that open "track info" (menu group 6) on rows of three screens,
 * each run with one of its own bundled assets. Tags are registered with
 * ShadowMediaMetadataRetriever under the same DataSource key the screen will use, while the stream
 * row's statistics come from the radio server. select only idles the main looper; info also pumps
 * Host, so the lookup finishes and its dialog shows. shown joins the visible text fields of the
 * latest dialog, and assertShows checks that each expected part appears in it.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.stubs.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A row's track info on both screens, with the stand-in radio host running: dialog 3 while the
 * lookup runs, dialog 2 with what it found. Rows: 0 a bundled asset, 2 a URL track, 3 the stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The retriever's tags are keyed by these exact strings, so they must equal the row 2 URL and
     * the stream URL the screen uses.
     */
    private static final String URL_TRACK = "http://127.0.0.1:18606/audio/remote_song.mp3";
    private static final String STREAM = "http://127.0.0.1:18606/stream";

    /**
     * {0} names each run after its screen class.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio606376.class, "Audio606376/playlist_0/song1.mp3"},
                {Audio606438.class, "Audio606438/playlist_2/song1.mp3"},
                {Audio606382.class, "Audio606382/playlist_1/song1.mp3"}});
    }

    private final Class<? extends Activity> screen;
    private final String asset;
    /**
     * JUnit makes a new instance for each test, so every test gets its own server, started in
     * setUp and stopped in tearDown.
     */
    private final RadioServer radio = new RadioServer();
    private ActivityController<? extends Activity> controller;

    public TrackInfoTest(Class<? extends Activity> screen, String asset) {
        this.screen = screen;
        this.asset = asset;
    }

    @Before
    public void setUp() throws Exception {
        radio.start();
        Host.start();
        // Built after Host.start so the screen starts with the services already running.
        controller = Robolectric.buildActivity(screen).setup();
        Host.pump();
    }

    @After
    public void tearDown() {
        radio.stop();
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // The retriever sees an asset as the resource package at the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "resources.ap_@" + offset);
        AssetFileDescriptor file = controller.get().getAssets().openFd(asset);
        tag(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        file.close();

        assertShows(info(0), "Artista", "Album", "1999");
    }

    @Test
    public void urlTrackShowsItsTags() {
        tag(DataSource.toDataSource(URL_TRACK, Collections.<String, String>emptyMap()));

        assertShows(info(2), "Artista", "Album", "1999");
    }

    @Test
    public void streamShowsItsStatisticsWithTheCurrentSong() {
        // A title with a comma checks that it reaches the dialog whole, not cut at the comma.
        radio.setSongTitle("Besame, Mucho");

        // 32 and 64 come from the radio server's statistics page, not from the retriever.
        assertShows(info(3), "Besame, Mucho", "Server status: online", "Max listeners: 32",
                "Bitrate: 64 kbps");
    }

    @Test
    public void streamWhoseStatisticsFailIsRememberedAndNotAskedAgain() {
        // Failing the statistics page makes the lookup fail, and the screen records the stream URL
        // in lastBadHtml.
        radio.failPath("/7.html");
        assertFalse(info(3).contains("Server status"));
        assertEquals(STREAM, ReflectionHelpers.getField(controller.get(), "lastBadHtml"));

        // Even with the failures cleared, the second lookup still shows no statistics, so a
        // remembered URL is not asked again.
        radio.clearFailures();
        assertFalse(info(3).contains("Server status"));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        // Without a Host pump the lookup is still running, so the progress dialog is the latest
        // one and showing.
        select(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        progress.cancel();
        Host.pump();
        // Still the latest dialog after pumping, so no info dialog replaced it once the lookup was
        // cancelled.
        assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
    }

    @Test
    public void dialogComesBackAfterRotation() {
        // select does not pump, so rotate is what lets the lookup for row 2 finish.
        tag(DataSource.toDataSource(URL_TRACK, Collections.<String, String>emptyMap()));
        select(2);
        rotate();
        assertShows(shown(), "Artista");

        // A second rotation checks that the restored dialog survives being restored again.
        rotate();
        assertShows(shown(), "Artista");
    }

    /** Tells the shadow retriever the tags of a source, as a device's decoder would read them. */
    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artista");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    /** Chooses "track info" in the row's context menu. */
    private void select(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        // Group 6 is "track info"; the item id is the row index.
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Recreates the screen as a rotation does. Android then brings back the managed dialog that was
     * showing (onCreateDialog, onPrepareDialog, show), which Robolectric's showDialog, kept apart
     * from the activity's own, leaves out: the test does it.
     */
    private void rotate() {
        ShadowActivity old = shadowOf(controller.get());
        // Read from the old shadow before recreate, since the new activity's shadow has no record
        // of the dialog.
        int id = old.getLastShownDialogId();
        boolean showing = old.getDialogById(id) != null && old.getDialogById(id).isShowing();
        controller.recreate();
        if (showing) {
            controller.get().showDialog(id);
        }
        Host.pump();
    }

    /** The text of the info dialog that a row's "track info" ends in. */
    private String info(int row) {
        select(row);
        Host.pump();
        // Reads the latest dialog after the pump, so it is the info dialog and not the progress
        // dialog.
        return shown();
    }

    private static String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog has been dismissed, so text is never read from a closed
        // dialog.
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text,
                R.id.year_text, R.id.shoutcast_text}) {
            TextView view = dialog.findViewById(id);
            // Hidden fields are left out, so a part can only be found if its field is visible;
            // each shown field ends with a newline.
            if (view.getVisibility() == View.VISIBLE) {
                text.append(view.getText()).append('\n');
            }
        }
        return text.toString();
    }

    private static void assertShows(String text, String... parts) {
        for (String part : parts) {
            // The whole dialog text is the failure message, so a failing run shows what the dialog
            // did contain.
            assertTrue(text, text.contains(part));
        }
    }
}
