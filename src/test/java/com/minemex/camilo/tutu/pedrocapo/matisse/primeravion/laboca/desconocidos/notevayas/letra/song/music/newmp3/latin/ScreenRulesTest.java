/*
 * Checks rules the screens use without starting a screen: TimeUtils.formatTime, the context-menu
 * groups AudioListAdapter.addTrackActions adds to a row under each cache and player state, and
 * ThemeUtils colours. The adapter is built over a three-row list (bundled asset, remote file, live
 * stream) and reads download state from the cache registered statically with AudioCacheService
 * under "audio_cache.dat", which clearCache resets before and after each test.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.content.Context;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the screens rest on: times, the row actions offered per track, control colours. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {
    private static final String REMOTE = "http://127.0.0.1:18606/audio/remote_song.mp3";

    private final Context context = RuntimeEnvironment.getApplication();

    /** The shared cache is static: no other run's entries may reach these rows. */
    @Before
    @After
    public void clearCache() {
        // Registering null is the state with no cache entries, in which the first menu assertions
        // are made.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void timesReadAsMinutesAndSeconds() {
        assertEquals("0:00", TimeUtils.formatTime(0));
        // Anything under a second reads 0:00, and so does a negative time.
        assertEquals("0:00", TimeUtils.formatTime(999));
        assertEquals("0:00", TimeUtils.formatTime(-1));
        assertEquals("0:59", TimeUtils.formatTime(59999));
        assertEquals("1:01", TimeUtils.formatTime(61000));
        assertEquals("59:59", TimeUtils.formatTime(3599999));
        // Hours appear only from 3600000 ms on; 7384000 ms is 2 h (7200000) + 3 min (180000) + 4 s
        // (4000), shown as 2:03:04.
        assertEquals("1:00:00", TimeUtils.formatTime(3600000));
        assertEquals("2:03:04", TimeUtils.formatTime(7384000));
    }

    /** A list of a bundled file, a remote file, a live stream, the adapter and its actions per row. */
    private final Playlist playlist = new Playlist.PlaylistExpander("test", "").addTracks(
            new String[] {"song1.mp3", REMOTE, "http://127.0.0.1:18606/stream"},
            new String[] {"Asset", "Remote", "Live"}, new String[] {"", "", ""},
            new String[] {"asset", "file", "stream"}).build();
    private final AudioListAdapter adapter = new AudioListAdapter(context, null, null, playlist, 0);

    /**
     * Builds a real context menu for one row and returns the group id of each entry in order;
     * every entry must carry the row position as its item id.
     */
    private List<Integer> groups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(context);
        adapter.addTrackActions(menu, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            assertEquals(position, item.getItemId());
            groups.add(item.getGroupId());
        }
        return groups;
    }

    /**
     * Replaces the registered cache with a new map whose only entry is REMOTE, with the given
     * status and downloaded flag.
     */
    private void cache(CacheItem.Status status, boolean saved) {
        AudioCacheMap cache = new AudioCacheMap(16, null);
        cache.setStatus(REMOTE, status);
        cache.setDownloaded(REMOTE, saved);
        AudioCacheService.registerCache("audio_cache.dat", cache);
    }

    @Test
    public void rowsThatDoNotPlayOfferPlayOrStreamAndTheirCacheActions() {
        // Without cache entries, row 0 (asset) gets one group, row 1 (remote file) three, and row
        // 2 (live stream) one.
        assertEquals(Arrays.asList(14), groups(0));
        assertEquals(Arrays.asList(15, 11, 12), groups(1));
        assertEquals(Arrays.asList(15), groups(2));
        cache(CacheItem.Status.DOWNLOADING, false);
        // DOWNLOADING and QUEUED both turn the remote row's 11 and 12 into a single 13.
        assertEquals(Arrays.asList(15, 13), groups(1));
        cache(CacheItem.Status.QUEUED, false);
        assertEquals(Arrays.asList(15, 13), groups(1));
        cache(CacheItem.Status.DOWNLOADED, true);
        // Once downloaded and saved, the remote row's first group becomes 14, as for the asset,
        // followed by 19.
        assertEquals(Arrays.asList(14, 19), groups(1));
    }

    @Test
    public void theCurrentRowOffersPauseOrPlayStopAndRestartButALiveStreamCannotRestart() {
        // Player-state groups appear only on the current row; row 0 below keeps its plain group.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.AUDIO_STREAM_STATES.Playing;
        assertEquals(Arrays.asList(16, 17, 18, 11, 12), groups(1));
        assertEquals(Arrays.asList(14), groups(0));
        playlist.playerState = AudioService.AUDIO_STREAM_STATES.Paused;
        assertEquals(Arrays.asList(14, 17, 18, 11, 12), groups(1));
        playlist.playerState = AudioService.AUDIO_STREAM_STATES.Stopped;
        // Stopped makes the current row read like a row that is not playing.
        assertEquals(Arrays.asList(15, 11, 12), groups(1));
        playlist.setCurrentIndex(2);
        playlist.playerState = AudioService.AUDIO_STREAM_STATES.Preparing;
        // A preparing live stream gets 16 and 17 only: no 18 and no cache groups.
        assertEquals(Arrays.asList(16, 17), groups(2));
    }

    @Test
    public void controlsOnTheDarkToolbarThemeAreLightAndDimWhenOff() {
        context.setTheme(R.style.AppTheme);
        int toolbarTheme = ThemeUtils.getAttrResourceId(context, R.attr.toolbar_theme);
        assertTrue(ThemeUtils.isDarkTheme(context, toolbarTheme));
        assertFalse(ThemeUtils.isDarkTheme(context, R.style.ThemeOverlay_AppCompat_Light));
        // getControlColor(true) is the control colour for a dark toolbar; the secondary colour is
        // derived from it.
        int light = ThemeUtils.getControlColor(true);
        assertEquals(0xDFFFFFFF, light);
        assertEquals(0xDF000000, ThemeUtils.getControlColor(false));
        assertEquals(0x80FFFFFF, ThemeUtils.getSecondaryControlColor(true, light));
        assertEquals(0xFFD32F2F, ThemeUtils.getAttrColor(context, R.attr.colorPrimary));
    }
}
