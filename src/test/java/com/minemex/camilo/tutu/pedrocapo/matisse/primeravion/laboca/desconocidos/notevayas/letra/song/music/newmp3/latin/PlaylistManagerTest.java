/*
 * Drives the two playlist manager services only through the intents their screens would send,
 * starting each on the application and running it to completion with Host.pump, then checks the
 * manager's static playlist, its status and the local broadcasts it sent. The receiver registered
 * in listen turns every broadcast into the last segment of its action plus an optional status, so
 * a whole run can be compared as a list of plain strings such as "PLAYLIST_NOT_LOADED STALE". The
 * two managers use different string prefixes (EX and MM), so every action and extra is built with
 * the prefix of the manager it goes to. The expansion test also calls Host.start, so a bound
 * AudioService exists and can be checked for taking the expanded list.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.stubs.RadioServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The playlist managers driven by the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** Audio606376 and its manager use the com.example prefix for their private strings. */
    private static final String EX = "com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.";
    /**
     * Prefix for Audio606438's manager; EX and MM differ only in their second segment.
     */
    private static final String MM = "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.";
    /**
     * Extra keys are built as prefix + EXTRA + name, e.g. EX + EXTRA + "FILENAME".
     */
    private static final String EXTRA = "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order; it starts empty in every test because JUnit builds
     * a new test instance for each test method.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Nulling mInstance makes the getInstance call below create a new LocalBroadcastManager, which
     * the managers then find too, so the receiver registered here is on the instance they
     * broadcast through.
     */
    @Before
    public void listen() {
        // Screens left by earlier tests must not answer these managers' broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // One filter serves both managers: for each prefix it takes the four PLAYLIST_ outcomes
        // and ERROR, ten actions in all.
        IntentFilter filter = new IntentFilter();
        for (String manager : new String[] {EX + "Audio606376.PlaylistManager.", MM + "Audio606438.PlaylistManager."}) {
            for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
                filter.addAction(manager + "broadcast.PLAYLIST_" + name);
            }
            filter.addAction(manager + "broadcast.ERROR");
        }
        // IntentFilter matching needs every category of an intent to be in the filter, so a
        // broadcast carrying CATEGORY_DEFAULT still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The status is looked up under EX's key first and then MM's, so the same receiver
                // reads the status from whichever manager sent the broadcast.
                String status = intent.getStringExtra(EX + EXTRA + "STATUS");
                status = status != null ? status : intent.getStringExtra(MM + EXTRA + "STATUS");
                // Keeps only the text after the last dot: ...broadcast.PLAYLIST_NOT_LOADED with
                // status NOT_FOUND becomes "PLAYLIST_NOT_LOADED NOT_FOUND", and a broadcast with
                // no status gives just "PLAYLIST_LOADED".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /**
     * Sends one action to Audio606376's manager with a file name and a maximum age in
     * milliseconds; the intent names the manager class, so Robolectric records it as a started
     * service and Host.pump delivers it and runs its work before returning.
     */
    private void request76(String action, String filename, long maxAge) {
        app.startService(new Intent(EX + "Audio606376.PlaylistManager.action." + action, null, app,
                Audio606376_PlaylistManager.class)
                .putExtra(EX + EXTRA + "FILENAME", filename)
                .putExtra(EX + EXTRA + "MAX_AGE_MILLISECS", maxAge));
        Host.pump();
    }

    /**
     * Two tracks, a bundled asset and a live stream; owner, repeat mode and current index are set
     * after build, so the save-and-load round trip must also keep these fields.
     */
    private static Playlist latinHits() {
        Playlist list = new Playlist.PlaylistExpander("Audio606376/playlist_0", "Latin Hits").addTracks(
                new String[] {"Audio606376/playlist_0/song1.mp3", "http://127.0.0.1:18606/stream"},
                new String[] {"Corazon de Fuego", "Radio Latina Live"}, new String[] {"Salsa", "Live"},
                new String[] {"asset", "stream"}).build();
        list.ownerClassName = Audio606376.class.getName();
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Index 1 is the live stream, the second of the two tracks.
        list.setCurrentIndex(1);
        return list;
    }

    @Test
    public void savesAPlaylistAndLoadsItBack() {
        Playlist list = latinHits();
        // The SAVE intent carries only a file name, so the list to save is the one held by the
        // manager, set here.
        Audio606376_PlaylistManager.setLoadedPlaylist(list);
        request76("SAVE", "Audio606376_playlist.json", 0);
        assertEquals(PlaylistStatus.SAVED, Audio606376_PlaylistManager.getStatus(app));

        // With the held list cleared, everything asserted below must have come from the file.
        Audio606376_PlaylistManager.setLoadedPlaylist(null);
        // A max age of 60000 ms accepts the file that was just written.
        request76("LOAD", "Audio606376_playlist.json", 60000);
        Playlist loaded = Audio606376_PlaylistManager.getLoadedPlaylist();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        // A successful load reports FRESH, replacing the SAVED status from the first request.
        assertEquals(PlaylistStatus.FRESH, Audio606376_PlaylistManager.getStatus(app));
        assertTrue(loaded.isEqualTo(list));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Audio606376.class.getName(), loaded.ownerClassName);
        assertTrue(loaded.getItem(1).trackType.isLiveStream());
    }

    @Test
    public void staleMissingAndBrokenFilesAreNotLoaded() throws Exception {
        Audio606376_PlaylistManager.setLoadedPlaylist(null);
        // none.json was never written, giving NOT_FOUND.
        request76("LOAD", "none.json", 60000);
        new Playlist.PlaylistLoader(latinHits()).write(app, "old.json");
        File old = app.getFileStreamPath("old.json");
        // Moving the file's time two days back (2 * 86400000 ms) against a one-day max age
        // (86400000 ms) makes the next load STALE.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        request76("LOAD", "old.json", 86400000L);
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("broken.json"))) {
            // An unfinished JSON object cannot be parsed; loading it with max age 0 rules out age
            // as the cause, giving ERROR_LOADING.
            out.write("{\"tracks\":".getBytes("UTF-8"));
        }
        request76("LOAD", "broken.json", 0);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts);
        // None of the three failed loads replaced the null list set at the start.
        assertNull(Audio606376_PlaylistManager.getLoadedPlaylist());

        // A max age of 0, as createLoadIntent asks, takes the file whatever its age.
        app.startService(Audio606376_PlaylistManager.createLoadIntent(app, "old.json"));
        Host.pump();
        assertEquals(PlaylistStatus.FRESH, Audio606376_PlaylistManager.getStatus(app));
        assertEquals(2, Audio606376_PlaylistManager.getLoadedPlaylist().size());
    }

    /**
     * Audio606438's refresh: the list rebuilt from its track arrays, the playlist entry read from the
     * radio host. The playback service, which held the list as it was, takes the expanded one.
     */
    @Test
    public void expandsAPlaylistFromTheRadioHostAndSavesIt() throws Exception {
        // Creates AudioService and AudioCacheService and registers their binders, so player below
        // is the same instance the app binds to.
        Host.start();
        AudioService player = Host.service(AudioService.class);
        // The builder gets only its id and folder before build; the tracks come from the resource
        // arrays the EXPAND intent names.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.id = Audio606438.class.getName();
        builder.folder = "Audio606438/playlist_2";
        Playlist base = builder.build();
        // The four R.array ids point the manager at the track data; SAVE_AFTER_EXPANDING set to
        // true gives the second broadcast, PLAYLIST_SAVED, and the file read back below.
        Intent expand = new Intent(MM + "Audio606438.PlaylistManager.action.EXPAND", null, app,
                Audio606438_PlaylistManager.class)
                .putExtra(MM + EXTRA + "FILES_RES_ID", R.array.Audio606438_track_files)
                .putExtra(MM + EXTRA + "TITLES_RES_ID", R.array.Audio606438_track_titles)
                .putExtra(MM + EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio606438_track_descriptions)
                .putExtra(MM + EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio606438_track_types)
                .putExtra(MM + EXTRA + "FILENAME", "Audio606438_playlist.json")
                .putExtra(MM + EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The manager reads its extra entry from this radio host; stopping it in finally frees its
        // port even when an assertion fails.
        RadioServer radio = new RadioServer();
        radio.start();
        try {
            Audio606438_PlaylistManager.setCurrentPlaylist(base);
            // The player is given the same base object, so assertSame below shows the manager
            // handed it the new, expanded list.
            player.setPlaylist(base);
            app.startService(expand);
            Host.pump();
            Playlist expanded = Audio606438_PlaylistManager.getCurrentPlaylist();
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            // Six items, the last of them read from the radio host with its title and URL.
            assertEquals(6, expanded.size());
            assertEquals("Stub Radio - Extra Song", expanded.getItem(5).title);
            assertEquals("http://127.0.0.1:18606/audio/extra_song.mp3", expanded.getItem(5).url);
            assertEquals("Audio606438/playlist_2", expanded.folder);
            // A separate loader reads the saved file back, so the check compares what was written
            // with the list in memory.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.open(app, "Audio606438_playlist.json");
            assertTrue(loader.read(app).isEqualTo(expanded));
            assertSame(expanded, player.getPlaylist());

            // Audio606376's manager hands its expansion over in the same way.
            Playlist latinHits = latinHits();
            Audio606376_PlaylistManager.setLoadedPlaylist(latinHits);
            player.setPlaylist(latinHits);
            // No FILENAME and no SAVE_AFTER_EXPANDING here: this request only checks that the
            // expanded list reaches the player.
            app.startService(new Intent(EX + "Audio606376.PlaylistManager.action.EXPAND", null, app,
                    Audio606376_PlaylistManager.class)
                    .putExtra(EX + EXTRA + "FILES_RES_ID", R.array.Audio606376_track_files)
                    .putExtra(EX + EXTRA + "TITLES_RES_ID", R.array.Audio606376_track_titles)
                    .putExtra(EX + EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio606376_track_descriptions)
                    .putExtra(EX + EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio606376_track_types));
            Host.pump();
            assertEquals(6, player.getPlaylist().size());
            // The player holds the very object the manager now keeps as its loaded list.
            assertSame(Audio606376_PlaylistManager.getLoadedPlaylist(), player.getPlaylist());
        } finally {
            radio.stop();
        }
    }
}
