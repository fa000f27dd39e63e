package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.stubs.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The third list screen, started as the launcher starts it, against the stand-in radio host. */
@RunWith(RobolectricTestRunner.class)
public class Audio606382Test {
    private static final String URL_TRACK = "http://127.0.0.1:18606/audio/remote_song.mp3";

    private RadioServer radio;
    private Audio606382 activity;

    @Before
    public void setUp() throws Exception {
        // The helper's return value is kept in radio, so tearDown stops the server this test
        // started.
        radio = ScreenTest.startRadio(new RadioServer());
        // Every source reports 60000 ms, which the controls show as "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Without this, a list left in memory by an earlier test would be reused instead of being
        // built and expanded again.
        Audio606382_PlaylistManager.setCurrentPlaylist(null);
        Host.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Audio606382.class);
        // setup() runs create, start and resume, so the list is already loading when the test body
        // starts.
        activity = Robolectric.buildActivity(Audio606382.class, launcher).setup().get();
        Host.pump();
        // A frame's time, for the toolbar's menu.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    @After
    public void tearDown() {
        radio.stop();
    }

    @Test
    public void startsFromTheLauncherAndListsItsTracksExpandedAndSaved() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Two bundled files, a remote file, a stream, and the two tracks of the playlist file.
        assertEquals(6, list.getAdapter().getItemCount());
        // Row 5 is the last row, the second track taken from the playlist file.
        assertEquals("Stub Radio - Extra Song", ((AudioItem) ((AudioListAdapter) list.getAdapter())
                .getItem(5)).title);
        assertTrue(activity.getFileStreamPath("Audio606382_playlist.json").isFile());
        // The saved status is read back from the manager, not only inferred from the file
        // existing.
        assertEquals(PlaylistStatus.SAVED, Audio606382_PlaylistManager.readStatus(activity));
    }

    @Test
    public void refreshExpandsThroughItsManager() {
        // Every request for /playlist.m3u now fails, so the refresh can't add the playlist file's
        // two tracks: 6 rows minus 2 leaves 4.
        radio.failPath("/playlist.m3u");
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.refresh, 0);
        Host.pump();
        // With the playlist file failing it adds nothing: four tracks, and it is saved so.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()
                .getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio606382_PlaylistManager.readStatus(activity));
    }

    @Test
    public void rowPlaysAndTheControlsFollow() {
        // Row 1 starts playback, and the service's current index is also 1, so list index and row
        // index match here.
        activity.onTrackClick(1);
        Host.pump();
        AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // 60000 ms formats as minutes and seconds, "1:00".
        assertEquals("1:00", ((TextView) activity.findViewById(R.id.time_total)).getText());

        // Pausing swaps the visible control from pause to play.
        activity.findViewById(R.id.pause).performClick();
        Host.pump();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoFallsBackToTheTitleAndReportsAFailedLookup() {
        // No tags: the title alone (8).
        assertEquals(activity.getResources().getStringArray(R.array.Audio606382_track_titles)[2],
                info(2));

        // A track that can't be read: the progress dialog goes and a message shows (9).
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(URL_TRACK, Collections.<String, String>emptyMap()),
                new IllegalArgumentException("unreadable"));
        // Dismisses the dialog left by the first lookup, so the second lookup's outcome can be
        // observed on its own.
        ShadowDialog.getLatestDialog().cancel();
        select(2);
        Host.pump();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Mimics the row's context-menu entry: the item id carries the row and group 6 selects the
     * entry that info() expects to open the track dialog. Idling the main looper for 10 ms lets
     * work the handler posts run.
     */
    private void select(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the dialog's title text, and requires that the dialog is showing and that its artist
     * line is GONE, as happens for a track without tags.
     */
    private String info(int row) {
        select(row);
        Host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }
}
