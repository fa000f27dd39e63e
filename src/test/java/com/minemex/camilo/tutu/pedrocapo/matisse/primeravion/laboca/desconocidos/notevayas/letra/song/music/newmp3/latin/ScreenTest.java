/*
 * Launches each screen named by the parameter, Audio606376 then Audio606438, as the launcher
 * would, with RadioServer serving files copied from stubs/server into a per-test folder, and then
 * uses it through its views, menus and row context menus. Host starts the bound services before
 * each launch, and settle runs the looper, started services and background work until nothing is
 * left, so every user action is followed by settle before anything is asserted. Assertions read
 * both the views and the AudioService instance kept by Host, so they check that the screen and the
 * service agree. Every list is expected to hold the first four titles of the screen's resource
 * array plus two from the radio host.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.stubs.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each screen as a user meets it: launched from the launcher with the stand-in radio host
 * running, its list, controls, modes, menus and return, on Audio606376 and Audio606438 alike.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h400dp")
public class ScreenTest {
    /**
     * ShadowMediaPlayer reports this duration for every source: 185000 ms is 3 min 5 s, shown as
     * 3:05.
     */
    private static final int TRACK_MILLIS = 185000;
    /**
     * LIGHT and DIM_LIGHT equal ThemeUtils' on and off control colours for a dark toolbar, as
     * ScreenRulesTest checks.
     */
    private static final int LIGHT = 0xDFFFFFFF;
    private static final int DIM_LIGHT = 0x80FFFFFF;

    /**
     * Every test runs once per screen; the string is the screen's class name in launch and the
     * prefix of its resource names.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio606376"}, {"Audio606438"}});
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String screen;
    private RadioServer radio;
    private File playlistFile;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Each test copies the served files into its own temporary folder, so rewriting
        // playlist.m3u in one test cannot reach another.
        File root = folder.newFolder("radio");
        for (File file : new File("stubs/server").listFiles()) {
            Files.copy(file.toPath(), new File(root, file.getName()).toPath());
        }
        playlistFile = new File(root, "playlist.m3u");
        // The server uses a fixed port, so startRadio waits when that port is busy.
        radio = startRadio(new RadioServer(RadioServer.DEFAULT_PORT, root));
        // Every source reports TRACK_MILLIS, so the seek bar maximum and the total time have known
        // values.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The managers keep their lists in static fields; clearing them stops a list from an
        // earlier test or parameter carrying over.
        Audio606376_PlaylistManager.setLoadedPlaylist(null);
        Audio606438_PlaylistManager.setCurrentPlaylist(null);
        // Must run before launch so the screen's bindService calls find the services' binders.
        Host.start();
    }

    @After
    public void tearDown() {
        // Frees the fixed port for the next test.
        radio.stop();
    }

    /** Starts the radio host on its fixed port, waiting while another run on this machine holds it. */
    static RadioServer startRadio(RadioServer radio) throws Exception {
        // Retries every 500 ms, 600 retries at most (about five minutes in all), then rethrows the
        // last BindException.
        for (int attempt = 0; ; attempt++) {
            try {
                radio.start();
                return radio;
            } catch (java.net.BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Starts the screen as the launcher does and lets it load, expand and start playing. */
    private AndromoActivity launch() throws Exception {
        // The screen's activity class is looked up by name in this test's package.
        String name = getClass().getPackage().getName() + "." + screen;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), name);
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // settle lets it load.
        controller = Robolectric.buildActivity(
                Class.forName(name).asSubclass(AndromoActivity.class), intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs the app until it is quiet, with one frame's time for layout and menus. */
    private static void settle() {
        // A first pump, then 20 ms of main-looper time for posted layout and menu work, then
        // another pump for anything that time started.
        Host.pump();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        Host.pump();
    }

    /**
     * The first four titles of the screen's array, then the two the radio host's playlist adds:
     * six in all.
     */
    private List<String> expectedTitles() {
        int titles = activity.getResources().getIdentifier(screen + "_track_titles", "array",
                activity.getPackageName());
        List<String> expected = new ArrayList<>(
                Arrays.asList(activity.getResources().getStringArray(titles)).subList(0, 4));
        expected.add("Stub Radio - Remote Song");
        expected.add("Stub Radio - Extra Song");
        return expected;
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /** A row's view, scrolled into sight. */
    private View row(int position) {
        // RecyclerView only holds view holders for rows that are laid out, so the row is scrolled
        // into view and settled first; without this an off-screen row would have no holder.
        list().scrollToPosition(position);
        settle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * The options menu belongs to the Toolbar, so it is read from there.
     */
    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void chooseOption(int id) {
        menu().performIdentifierAction(id, 0);
        settle();
    }

    private AudioService service() {
        return Host.service(AudioService.class);
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and picks the entry with the given title from its context menu. */
    private void chooseFromRow(int position, int titleRes) {
        assertTrue(row(position).performLongClick());
        // The long press shows the context menu as a dialog, the latest one Robolectric recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = dialog.getListView();
        String title = activity.getString(titleRes);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(entries).performItemClick(i);
                settle();
                return;
            }
        }
        // Reached only when no entry's title matched, naming the title and the row.
        throw new AssertionError(title + " is not in the menu of row " + position);
    }

    @Test
    public void listShowsTracksUnderTheToolbar() throws Exception {
        launch();
        // The action bar title is the screen's own <screen>_activity_title string.
        assertEquals(activity.getString(activity.getResources().getIdentifier(
                        screen + "_activity_title", "string", activity.getPackageName())),
                activity.getSupportActionBar().getTitle());
        List<String> titles = new ArrayList<>();
        // row(i) scrolls each row into view before its title is read.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(text(row(i), R.id.title));
        }
        assertEquals(expectedTitles(), titles);
        int descriptions = activity.getResources().getIdentifier(screen + "_track_descriptions",
                "array", activity.getPackageName());
        assertEquals(activity.getResources().getStringArray(descriptions)[3],
                text(row(3), R.id.description));
        // The controls bar takes the toolbar's colour, with light controls on it.
        int toolbarColor = ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
        assertEquals(toolbarColor,
                ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(LIGHT, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void rowTapPlaysThroughTheServiceAndTheControlsFollow() throws Exception {
        launch();
        // Tapping row 1 plays it in the service; the controls, row typeface and playing indicator
        // must follow.
        row(1).performClick();
        settle();
        assertTrue(service().isPlaying());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(service().getNowPlayingText(), text(activity.getWindow().getDecorView(), R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.title)).getTypeface().getStyle());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing_indicator).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.playing_indicator).getVisibility());

        // Two seconds of looper time move playback on: progress must lie in [2000, 3000) ms and
        // show as 0:02, while the total reads 3:05 from TRACK_MILLIS.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        assertTrue(String.valueOf(seekBar.getProgress()),
                seekBar.getProgress() >= 2000 && seekBar.getProgress() < 3000);
        assertEquals("0:02", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals("3:05", text(activity.getWindow().getDecorView(), R.id.time_total));

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(visible(R.id.play));
        // While paused the current time blinks: shown, hidden after 500 ms, shown again after
        // another 500 ms.
        assertTrue(visible(R.id.time_current));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(visible(R.id.time_current));

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(visible(R.id.pause));
        // next and prev each move one track from index 1, and playback keeps going.
        click(R.id.next);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
    }

    /**
     * A fresh launch while the service plays this list's second track leaves that track playing,
     * also when the service connects only after the list has loaded.
     */
    @Test
    public void launchingAgainKeepsTheRunningTrack() throws Exception {
        launch();
        row(1).performClick();
        settle();
        AudioItem playing = service().getCurrentItem();
        // The first activity is destroyed, but the service stays in Host's map, so the second
        // launch meets the same running player.
        controller.pause().stop().destroy();
        ComponentName player = new ComponentName(activity, AudioService.class);
        // Once the player is declared unbindable, the new screen's bindService does not connect;
        // the test calls the screen's audioConnection itself after launch has settled, the late
        // connection the test is about.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(player);
        launch();
        ServiceConnection connection = ReflectionHelpers.getField(activity, "audioConnection");
        connection.onServiceConnected(player, service().onBind(new Intent()));
        settle();
        assertTrue(service().isPlaying());
        // The very same item object, not one the service started anew.
        assertSame(playing, service().getCurrentItem());
    }

    @Test
    public void shuffleAndRepeatByIndicatorsAndMenusAreKeptAcrossRestarts() throws Exception {
        launch();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // Shuffle starts off, tinted DIM_LIGHT; one click turns it on and tints it LIGHT.
        assertEquals(new PorterDuffColorFilter(DIM_LIGHT, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(new PorterDuffColorFilter(LIGHT, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        // One click on the repeat indicator gives ONE_TRACK and the repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        chooseOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        chooseOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        // The last choices, shuffle on and repeat single, are what must survive the restart.
        chooseOption(R.id.shuffle_mode_on);
        chooseOption(R.id.repeat_mode_single);

        // After a full destroy and a new launch the modes must come back on the new screen, in its
        // menu checks and in both indicators.
        controller.pause().stop().destroy();
        launch();
        // Rebuilding the options menu makes its checked items reflect the restored modes.
        activity.invalidateOptionsMenu();
        settle();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(new PorterDuffColorFilter(LIGHT, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sharesFromTheOptionsMenuAndFromARow() throws Exception {
        launch();
        chooseOption(R.id.share);
        // Share from the options menu starts an ACTION_SEND activity whose text is listening_to
        // filled with the now-playing text.
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(activity.getString(R.string.listening_to, service().getNowPlayingText()),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // A row's share text must contain that row's title and the remote song's URL.
        chooseFromRow(2, R.string.audio_context_menu_share);
        shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(expectedTitles().get(2)));
        assertTrue(text, text.contains("http://127.0.0.1:18606/audio/remote_song.mp3"));
    }

    @Test
    public void stopsAndGoesToTheCurrentTrackFromTheOptionsMenu() throws Exception {
        launch();
        // Row 5, the last, is played and then scrolled out of sight; goto_current_track must bring
        // it back as the last completely visible row.
        row(5).performClick();
        settle();
        assertEquals(5, service().getPlaylist().getCurrentIndex());
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        list().scrollToPosition(0);
        settle();
        assertTrue(layout.findLastVisibleItemPosition() < 5);
        chooseOption(R.id.goto_current_track);
        assertEquals(5, layout.findLastCompletelyVisibleItemPosition());

        // Stop sets the current time back to 0:00 and removes the playing indicator from row 5.
        chooseOption(R.id.stop);
        assertTrue(service().isStopped());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.GONE, row(5).findViewById(R.id.playing_indicator).getVisibility());
    }

    @Test
    public void refreshExpandsTheListThroughTheManagerWithASpinner() throws Exception {
        launch();
        // Rewrites the radio host's playlist with three entries instead of two, so a refresh gives
        // seven rows: four from resources and three from the host.
        Files.write(playlistFile.toPath(), ("#EXTM3U\n"
                + "#EXTINF:3,Stub Radio - Remote Song\nhttp://127.0.0.1:18606/audio/remote_song.mp3\n"
                + "#EXTINF:3,Stub Radio - Extra Song\nhttp://127.0.0.1:18606/audio/extra_song.mp3\n"
                + "#EXTINF:3,Stub Radio - New Song\nhttp://127.0.0.1:18606/audio/extra_song.mp3\n")
                .getBytes(StandardCharsets.UTF_8));
        MenuItem refresh = menu().findItem(R.id.refresh);
        assertNotNull(refresh);
        // Checked before settle: straight after refresh the action view is expanded and the EXPAND
        // intent is queued for this screen's manager; settling delivers it and collapses the view.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        Intent expand = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        // getShortClassName starts with a dot for a class inside the app's package, hence
        // substring(1).
        assertEquals(screen + "_PlaylistManager", expand.getComponent().getShortClassName().substring(1));
        assertTrue(expand.getAction(), expand.getAction().endsWith(".action.EXPAND"));
        settle();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(7, list().getAdapter().getItemCount());
        assertEquals("Stub Radio - New Song", text(row(6), R.id.title));
    }

    @Test
    public void upLeadsToTheFirstOtherScreenAmongTheParents() throws Exception {
        launch();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(activity).getNextStartedActivity();
        // Up must lead to the other screen and finish this one.
        String parent = screen.equals("Audio606376") ? "Audio606438" : "Audio606376";
        assertEquals(getClass().getPackage().getName() + "." + parent, up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingAndComingBackKeepsTheListAndItsPosition() throws Exception {
        launch();
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        // Puts row 2 at the top with no offset, so it is the first completely visible row.
        layout.scrollToPositionWithOffset(2, 0);
        settle();
        assertEquals(2, layout.findFirstCompletelyVisibleItemPosition());

        // pause, stop and then restart keep the same activity instance; recreate below builds a
        // new one, so activity must be read from the controller again.
        controller.pause().stop();
        settle();
        controller.restart().start().resume();
        settle();
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        controller.recreate();
        activity = controller.get();
        settle();
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals(expectedTitles().get(2), text(row(2), R.id.title));
        // No row was tapped in this test, yet the service still plays, at index 0.
        assertTrue(service().isPlaying());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
    }
}
