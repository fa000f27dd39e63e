/*
 * Robolectric tests of AudioService, driven by the play, pause, next, previous and stop intents
 * the screens send, on a playlist built like Audio606438's. setUp makes each source 1000 ms long,
 * keeps the shadow of the newest MediaPlayer in lastPlayer, and resets the local broadcast manager
 * before registering a receiver. That receiver records state names into states and error messages
 * into errors. send starts the service with a track index and then pumps Host, and playFor
 * advances the main looper clock. Each test stops the service afterwards.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService driven by the intents the screens send, on a two-track list of bundled files. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Updated each time a player is created, so the test can inject an error into the player
     * currently in use.
     */
    private ShadowMediaPlayer lastPlayer;
    private AudioService service;

    @Before
    public void setUp() {
        // A 1000 ms duration means playFor(1000) runs a track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        // Drops receivers from earlier tests, so states and errors hold only this test's
        // broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                    errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                } else {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                }
            }
        }, filter);
        service = Host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        Host.stop(AudioService.class);
    }

    /** The Audio606438 way: the id names the screen, the folder holds the files. */
    private static Playlist ballads(String... files) {
        // The first argument is the screen's class name, and the notification below opens that
        // screen.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio606438.class.getName(), "");
        builder.folder = "Audio606438/playlist_2";
        // The titles pair with the files by position: the first file is "Luna de Miel" and the
        // second is "Amor Eterno".
        return builder.addTracks(files, new String[] {"Luna de Miel", "Amor Eterno"},
                new String[0], new String[] {"asset", "asset"}).build();
    }

    private void send(String action, int index) {
        // Actions that take no track are sent with index -1.
        app.startService(new Intent(action, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        Host.pump();
    }

    private void playFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        Host.pump();
    }

    @Test
    public void playsPausesAdvancesAndStops() {
        Playlist list = ballads("song1.mp3", "song2.mp3");
        service.setPlaylist(list);
        // Playing index 0 broadcasts Preparing and then Playing.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Luna de Miel", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio606438.class.getName(), screen.getComponent().getClassName());
        // The notification's content intent opens Audio606438 with fromNotification set to true.
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        playFor(300);
        // After a 300 ms pause, the play action resumes rather than preparing again, so the only
        // new states are Paused and Playing.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        // 1000 ms covers the remainder of the first track, so playback moves on to index 1.
        playFor(1000);
        assertEquals("Amor Eterno", service.getNowPlayingText());
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.AUDIO_STREAM_STATES.Playing, service.getState());

        send(service.getPreviousAction(), -1);
        assertEquals("Luna de Miel", service.getNowPlayingText());
        send(service.getNextAction(), -1);
        // Previous, next, then stop leaves the stopped item on "Amor Eterno".
        send(service.getStopAction(), -1);
        assertEquals("Stopped", states.get(states.size() - 1));
        assertEquals("Amor Eterno", service.getCurrentItem().title);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void stopsOrWrapsAtTheEndOfTheListByRepeatMode() {
        Playlist list = ballads("song1.mp3", "song2.mp3");
        service.setPlaylist(list);
        // Playing the last track with the default repeat mode ends in Stopped after 1000 ms.
        send(service.getPlayAction(), 1);
        playFor(1000);
        assertEquals(AudioService.AUDIO_STREAM_STATES.Stopped, service.getState());

        // With ALL_TRACKS, the end of index 1 wraps around to index 0, which keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        playFor(1000);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(AudioService.AUDIO_STREAM_STATES.Playing, service.getState());
    }

    @Test
    public void reportsErrorsAndRetries() {
        service.setPlaylist(ballads("missing.mp3", "song2.mp3"));
        send(service.getPlayAction(), 0);
        // missing.mp3 can't be opened: one error message names the title, and retryCount becomes
        // 1.
        assertEquals(Arrays.asList("Unable to play Luna de Miel"), errors);
        assertEquals(1, service.retryCount);

        service.setPlaylist(ballads("song1.mp3", "song2.mp3"));
        // The count is reset, so the server-died error below starts from zero retries.
        service.retryCount = 0;
        send(service.getPlayAction(), 0);
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        Host.pump();
        assertEquals(2, errors.size());
        // After the error, the service reports Stopped until RETRY_DELAY_MILLIS has passed, and
        // then it plays again.
        assertEquals(AudioService.AUDIO_STREAM_STATES.Stopped, service.getState());
        playFor(AudioService.RETRY_DELAY_MILLIS);
        assertEquals(AudioService.AUDIO_STREAM_STATES.Playing, service.getState());
    }

    /** A download's PLAY intent for a list the service doesn't hold has the manager load it. */
    @Test
    public void playsATrackOfAListItLoadsFirst() throws Exception {
        Playlist list = ballads("song1.mp3", "song2.mp3");
        // The list is written to the file the manager's load intent reads.
        new Playlist.PlaylistLoader(list).write(app, "Audio606438_playlist.json");
        Intent load = Audio606438_PlaylistManager.createLoadIntent(app, "Audio606438_playlist.json");
        // The service doesn't hold this list. The PLAY intent names the list id, the manager
        // prefix and the title, and carries a PendingIntent that loads the list first. The service
        // then plays index 1, "Amor Eterno".
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, list.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio606438_PlaylistManager.getPrefix())
                .putExtra(AudioService.EXTRA_TITLE, "Amor Eterno")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 1, load, 0)));
        Host.pump();
        assertEquals(list.id, service.getPlaylist().id);
        assertEquals("Amor Eterno", service.getCurrentItem().title);
        assertEquals(AudioService.AUDIO_STREAM_STATES.Playing, service.getState());
    }
}
