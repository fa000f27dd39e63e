package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.stubs.RadioServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache through the screens' row menus (groups 11 to 19), with the stand-in radio host
 * serving the tracks: row 2 of both screens is the host's remote_song.mp3.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix used to build the cache's action, broadcast and extra names.
     */
    private static final String P =
            "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.";
    private static final String SONG = "http://127.0.0.1:18606/audio/remote_song.mp3";
    private static final String EXTRA = "http://127.0.0.1:18606/audio/extra_song.mp3";
    /**
     * Row 2 of both screens holds SONG, so choose with no row argument acts on it.
     */
    private static final int ROW = 2;
    /**
     * Group ids of the entries in a row's context menu, which choose matches against.
     */
    private static final int DOWNLOAD_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, RESTART = 18, DELETE = 19;
    /**
     * Static because one server serves every test and is stopped only after the class finishes.
     */
    private static RadioServer radio;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is "url STATUS", in the order the broadcasts arrive.
     */
    private final List<String> statuses = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    @BeforeClass
    public static void startRadio() throws Exception {
        radio = new RadioServer();
        // Another run may still hold the port for a moment.
        for (int attempt = 0; ; attempt++) {
            try {
                // With attempt running from 0 to 120, the server gets up to 121 tries and 120
                // one-second waits, about two minutes, before the BindException is rethrown.
                radio.start();
                return;
            } catch (java.net.BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    @AfterClass
    public static void stopRadio() {
        radio.stop();
    }

    /** As a new process: no local broadcast receivers, no cache index and no list in memory. */
    @After
    public void endProcess() {
        // Clearing the singleton discards every receiver the previous test registered, including
        // its recorders.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        for (String name : new String[] {"audio_cache.dat", "Audio606376_cache.dat", "Audio606438_cache.dat", "other.dat"}) {
            // A null entry removes any index held in memory under that name, so the next access
            // has to load it again.
            AudioCacheService.registerCache(name, null);
        }
        Audio606376_PlaylistManager.setLoadedPlaylist(null);
        Audio606438_PlaylistManager.setCurrentPlaylist(null);
    }

    @Before
    public void setUp() {
        // Also called from setUp, so each test starts from the same state whatever ran before,
        // including a test that crashed before its @After.
        endProcess();
        radio.clearFailures();
        // Every source reports a 185000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(185000, 0));
        AudioCacheSettings.init(app);
        Host.start();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction(P + "AudioCache.broadcast.ERROR");
        // The filter carries CATEGORY_DEFAULT, so broadcasts sent with that category, like the
        // SAVED broadcast built below, still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String file = intent.getStringExtra(P + "extra.FILE");
                if (intent.getAction().endsWith("ERROR")) {
                    // ERROR broadcasts whose FILE extra is empty are not recorded, so errors holds
                    // only messages tied to a file.
                    if (file.length() > 0) {
                        errors.add(file);
                    }
                } else {
                    statuses.add(file + " " + intent.getStringExtra(P + "extra.STATUS"));
                }
            }
        }, filter);
    }

    @Test
    public void downloadsATrackIntoTheCacheAndPlaysItWhenDone() throws Exception {
        Audio606376 screen = open(Audio606376.class);
        choose(screen, DOWNLOAD_PLAY);
        Host.pump();

        // The cached bytes must equal remote_song.mp3 read from the working directory.
        assertArrayEquals(song(), Files.readAllBytes(cachedFile().toPath()));
        assertTrue(cache().isDownloaded(SONG));
        AudioService player = Host.service(AudioService.class);
        assertEquals(SONG, player.getCurrentItem().url);
        assertTrue(player.isPlaying());
        // Not streaming shows the player opened the cached file rather than the URL.
        assertFalse("plays the cached copy", player.isStreaming());
        // Once the download ends, the service must also leave the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadsATrackWithoutPlayingIt() throws Exception {
        Audio606438 screen = open(Audio606438.class);
        choose(screen, DOWNLOAD);
        Host.pump();

        assertArrayEquals(song(), Files.readAllBytes(cachedFile().toPath()));
        AudioItem playing = Host.service(AudioService.class).getCurrentItem();
        assertFalse(playing != null && SONG.equals(playing.url));
    }

    @Test
    public void cancelsADownload() {
        Audio606376 screen = open(Audio606376.class);
        choose(screen, DOWNLOAD);
        // CANCEL is sent before any pump, so it reaches the service before the download can
        // finish. The cache directory must end empty, with no partial file left behind.
        choose(screen, CANCEL);
        Host.pump();

        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(SONG).status);
        assertFalse(cache().isDownloaded(SONG));
        assertEquals(0, new File(cache().getCacheDirectory()).list().length);
        assertEquals("", rowState(screen, ROW));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void deletesACachedTrack() {
        Audio606438 screen = open(Audio606438.class);
        choose(screen, DOWNLOAD);
        Host.pump();
        File file = cachedFile();
        assertTrue(file.exists());

        choose(screen, DELETE);
        Host.pump();
        assertFalse(file.exists());
        assertFalse(cache().isDownloaded(SONG));
        assertEquals("", rowState(screen, ROW));
    }

    @Test
    public void restartsATrackFromItsStart() {
        Audio606376 screen = open(Audio606376.class);
        choose(screen, DOWNLOAD);
        Host.pump();
        row(screen, ROW).performClick();
        Host.pump();
        AudioService player = Host.service(AudioService.class);
        // Seeking to 42000 ms and then sending the stop action leaves a saved position for the
        // track.
        player.seekTo(42000);
        app.startService(new Intent(player.getStopAction(), null, app, AudioService.class));
        Host.pump();
        // A cached track starts again where it stopped.
        row(screen, ROW).performClick();
        Host.pump();
        // Resuming must land within 1000 ms of 42000.
        assertEquals(42000, player.getPosition(), 1000);

        // RESTART clears the stored position to 0 and plays again from the beginning.
        choose(screen, RESTART);
        Host.pump();
        assertEquals(0, cache().getItem(SONG).position);
        assertEquals(0, player.getPosition());
        assertTrue(player.isPlaying());
    }

    @Test
    public void keepsTheCacheIndexAcrossARestartOfTheService() {
        // Built directly instead of through open, so the controller can later pause, stop and
        // destroy the screen.
        ActivityController<Audio606376> first = Robolectric.buildActivity(Audio606376.class).setup();
        Host.pump();
        choose(first.get(), DOWNLOAD);
        Host.pump();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // The process ends: the screen and the services go, and the index in memory with them.
        first.pause().stop().destroy();
        Host.stop(AudioCacheService.class);
        Host.pump();
        // setUp runs endProcess, which drops the in-memory index. The second screen can then only
        // learn about the download from audio_cache.dat on disk.
        setUp();

        Audio606438 second = open(Audio606438.class);
        assertTrue(cache().isDownloaded(SONG));
        assertTrue(cachedFile().exists());
        assertEquals(app.getString(R.string.cache_status_downloaded), rowState(second, ROW));
    }

    /** The row of the playlist file's second track, which appears once the list is expanded. */
    @Test
    public void rowStatesFollowDownloadsAndPlayback() {
        Audio606438 screen = open(Audio606438.class);
        // EXTRA's row is found by URL, because it exists only after the playlist file has been
        // expanded.
        int row = rowOf(screen, EXTRA);
        choose(screen, row, DOWNLOAD);
        // Running only the main looper shows the QUEUED label before Host.pump lets the download
        // go ahead.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.cache_status_queued), rowState(screen, row));
        Host.pump();
        // Exactly these three statuses, in this order, are broadcast for EXTRA.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(EXTRA));
        assertEquals(app.getString(R.string.cache_status_downloaded), rowState(screen, row));

        row(screen, row).performClick();
        Host.pump();
        // Either PLAYING or STREAMING is accepted for the cached track that is playing.
        assertTrue(EnumSet.of(CacheItem.Status.PLAYING, CacheItem.Status.STREAMING)
                .contains(cache().getItem(EXTRA).status));
        // Playing row 0 sets EXTRA to STOPPED, while its row still reads as downloaded.
        row(screen, 0).performClick();
        Host.pump();
        assertEquals(CacheItem.Status.STOPPED, cache().getItem(EXTRA).status);
        assertEquals(app.getString(R.string.cache_status_downloaded), rowState(screen, row));
    }

    /** A server error and a type that is not audio end a download in ERROR, with no file kept. */
    @Test
    public void refusesServerErrorsAndTypesThatAreNotAudio() {
        Audio606376 screen = open(Audio606376.class);
        // Requests for the song now fail, and errors.get(0) must mention 500.
        radio.failPath("/audio/remote_song.mp3");
        choose(screen, DOWNLOAD);
        Host.pump();
        assertEquals(CacheItem.Status.ERROR, cache().getItem(SONG).status);
        assertEquals("", rowState(screen, ROW));

        // This HTML page checks the content-type rule, and errors.get(1) must name text/html.
        String page = "http://127.0.0.1:18606/7.html";
        app.startService(cacheIntent("DOWNLOAD", page));
        Host.pump();
        assertEquals(CacheItem.Status.ERROR, cache().getItem(page).status);
        // Neither failed download leaves a file behind.
        assertEquals(0, new File(cache().getCacheDirectory()).list().length);
        assertTrue(errors.get(0).contains("500"));
        assertTrue(errors.get(1).contains("text/html"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    /** Offline, nothing is downloaded, but a cached track can still be deleted. */
    @Test
    public void offlineDownloadsAreRefusedAndDeletesStillWork() {
        Audio606438 screen = open(Audio606438.class);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored. Setting it to null makes the device
        // appear offline.
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        choose(screen, DOWNLOAD);
        Host.pump();
        // Offline, the URL is never even added to the index.
        assertFalse(cache().containsItem(SONG));
        // Passes whether the service never entered the foreground or entered it and then left.
        assertTrue(shadowOf(cache()).isForegroundStopped() || shadowOf(cache()).getLastForegroundNotification() == null);

        shadowOf(network).setActiveNetworkInfo(online);
        choose(screen, DOWNLOAD);
        Host.pump();
        File file = cachedFile();
        shadowOf(network).setActiveNetworkInfo(null);
        choose(screen, DELETE);
        Host.pump();
        assertFalse(file.exists());
    }

    /**
     * A cached track asked for again is reported as cached without leaving the service in the
     * foreground; with OVERWRITE it is downloaded anew over the old file.
     */
    @Test
    public void aCachedTrackIsKeptUnlessOverwriteIsAsked() throws Exception {
        open(Audio606376.class);
        app.startService(cacheIntent("DOWNLOAD", SONG));
        Host.pump();
        File file = cachedFile();
        // Replacing the file with 3 bytes makes any new download detectable by its length.
        Files.write(file.toPath(), new byte[] {1, 2, 3});

        app.startService(cacheIntent("DOWNLOAD", SONG));
        Host.pump();
        // The second DOWNLOAD leaves the 3-byte file in place and reports the item as READY.
        assertEquals(CacheItem.Status.READY, cache().getItem(SONG).status);
        assertEquals(3, file.length());
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // With OVERWRITE, the full song is downloaded again over the 3 bytes.
        app.startService(cacheIntent("DOWNLOAD", SONG).putExtra(P + "extra.OVERWRITE", true));
        Host.pump();
        assertArrayEquals(song(), Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    /** A download that ends after another index was selected is recorded in its own index file. */
    @Test
    public void aDownloadForAnotherIndexIsRecordedThere() throws Exception {
        Audio606376 screen = open(Audio606376.class);
        choose(screen, DOWNLOAD);
        // The switch happens before the pump, so the download ends while other.dat is the current
        // index.
        cache().switchToCache("other.dat");
        Host.pump();

        assertFalse(cache().isDownloaded(SONG));
        // The download is recorded in the index it began under, read back from audio_cache.dat on
        // disk.
        assertTrue(AudioCacheLoader.read(app.getFileStreamPath("audio_cache.dat")).isDownloaded(SONG));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    /** A download that fails after another index was selected still ends the foreground. */
    @Test
    public void aFailedDownloadForAnotherIndexEndsTheForeground() {
        Audio606376 screen = open(Audio606376.class);
        radio.failPath("/audio/remote_song.mp3");
        choose(screen, DOWNLOAD);
        cache().switchToCache("other.dat");
        Host.pump();

        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    /** A track downloaded before any screen chose the index is kept in the index chosen then. */
    @Test
    public void aDownloadBeforeTheIndexIsChosenIsKept() {
        // The service is started with no screen open. The screen opened afterwards must still find
        // the track.
        app.startService(cacheIntent("DOWNLOAD", SONG));
        Host.pump();
        open(Audio606438.class);

        assertTrue(cache().isDownloaded(SONG));
    }

    /** An index other than the current one is read each time it is asked for. */
    @Test
    public void anotherIndexIsLoadedEachTimeItIsAsked() throws Exception {
        AudioCacheSaver.write(app, "other.dat", new AudioCacheMap(1, null));
        for (int load = 0; load < 2; load++) {
            // Dropping the entry before each load means the second pass can't succeed on the first
            // pass's result.
            AudioCacheService.registerCache("other.dat", null);
            app.startService(cacheIntent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "other.dat"));
            Host.pump();
            assertNotNull(AudioCacheService.getCache("other.dat"));
        }
    }

    /** A change made while a save is under way is written by the next save. */
    @Test
    public void aChangeDuringASaveIsSavedNext() throws Exception {
        cache().switchToCache("other.dat");
        Host.pump();
        // onStartCommand is called directly, so the save starts at once and does not wait for a
        // pump.
        cache().onStartCommand(cacheIntent("SAVE_CACHE", null), 0, 1);
        // The test does the saver's work: it writes the index, and its result comes after a change.
        shadowOf(app).getNextStartedService();
        AudioCacheSaver.write(app, "other.dat", AudioCacheService.getCache("other.dat"));
        Thread.sleep(5);
        // A change after the snapshot was written; a later ONLY_IF_CHANGED save must still see it
        // as unsaved.
        cache().setItemStatus(SONG, CacheItem.Status.STOPPED);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FILENAME", "other.dat"));
        Host.pump();

        // Had the SAVED broadcast marked the index clean, this save would be skipped and the file
        // would keep the old status.
        app.startService(cacheIntent("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        Host.pump();
        assertEquals(CacheItem.Status.STOPPED,
                AudioCacheLoader.read(app.getFileStreamPath("other.dat")).getStatus(SONG));
    }

    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        Host.pump();
        return activity;
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list needs a measure and layout pass at 1080x1920 before it binds view holders;
        // without it, the lookup below returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rowOf(Activity screen, String url) {
        AudioListAdapter rows = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // A linear search by URL; the AssertionError fails the test when no row plays the URL.
        for (int i = 0; i < rows.getItemCount(); i++) {
            if (url.equals(((AudioItem) rows.getItem(i)).url)) {
                return i;
            }
        }
        throw new AssertionError("No row plays " + url);
    }

    private List<String> statusesOf(String key) {
        List<String> changes = new ArrayList<>();
        for (String change : statuses) {
            // The trailing space keeps one URL from matching another that begins with it.
            if (change.startsWith(key + " ")) {
                changes.add(change.substring(key.length() + 1));
            }
        }
        return changes;
    }

    /** What the row shows of its cache state; "" when nothing. */
    private static String rowState(Activity screen, int position) {
        TextView state = row(screen, position).findViewById(R.id.cache_status);
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    private static void choose(Activity screen, int group) {
        choose(screen, ROW, group);
    }

    /** Long-presses a row and picks the entry of the group from its menu. */
    private static void choose(Activity screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu the way a long press on the row would, so only entries the row really
        // offers can be chosen.
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The first item in the group is used; a missing group fails the test.
                screen.onContextItemSelected(item);
                return;
            }
        }
        fail("The row's menu has no group " + group);
    }

    private Intent cacheIntent(String action, String uri) {
        // The FROM_URI extra may be null for actions that name no track, such as LOAD_CACHE and
        // SAVE_CACHE.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    private static File cachedFile() {
        // The path comes from the index, so this needs SONG to be in the current index.
        return new File(cache().getItemPath(SONG));
    }

    private static byte[] song() throws IOException {
        return Files.readAllBytes(new File("stubs/server/remote_song.mp3").toPath());
    }
}
