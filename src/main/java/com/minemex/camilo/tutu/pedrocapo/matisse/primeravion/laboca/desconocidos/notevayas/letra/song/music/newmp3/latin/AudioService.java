/*
 * Plays the tracks of a Playlist one at a time through a MediaPlayer, driven by action intents in
 * onStartCommand, by calls from bound screens, and by the player's prepared, completion and error
 * callbacks. Every state change goes through setState, which copies the state into the list,
 * broadcasts it, starts the once-a-second position ticker and updates the foreground notification.
 * A PLAY for a list the service does not hold is parked in the pending fields while a
 * PendingIntent has the list loaded; the static onPlaylistLoaded hook reaches the live instance
 * through a weak reference and plays it on the main thread. Failed tracks are retried after a
 * delay, and downloaded tracks keep their last position in the shared audio cache.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The shared playback service. The screens bind to it to read its state and hand it their
 * playlist, and start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT intents. It plays one track at a
 * time through a MediaPlayer, moves on at a track's end by the list's repeat and shuffle modes, and
 * reports through local broadcasts. A PLAY intent for a list it does not hold (sent after a
 * download, when the screen may be gone) has that list's manager load it, and plays once
 * onPlaylistLoaded hands it over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Each constant's name() travels in EXTRA_STATE broadcasts, so renaming one changes what
     * receivers read.
     */
    public enum AUDIO_STREAM_STATES { Preparing, Playing, Paused, Stopped }

    private static final String TAG = "AudioService";
    private static final String PREFIX =
            "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * handlePlay reads these: a missing TRACK_INDEX is -1, and PLAYER_TYPE holds a PlayerType
     * ordinal.
     */
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /**
     * Holds a PendingIntent that, when sent, has the list's manager load the list.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * broadcast() adds CATEGORY_DEFAULT to each of these, and an IntentFilter matches only when it
     * lists every category of the intent, so receivers must add CATEGORY_DEFAULT to their filters.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** Errors in a row on one track that are retried before the service gives up. */
    static final int MAX_RETRIES = 3;
    /**
     * Wait before the retry runnable replays the track after an error.
     */
    static final long RETRY_DELAY_MILLIS = 3000;
    /**
     * Period of the BROADCAST_POSITION_CHANGED ticks while playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running instance, for the managers' static calls. */
    private static volatile WeakReference<AudioService> running = new WeakReference<>(null);

    /** Errors since a screen last reset it; retries stop at MAX_RETRIES. */
    public int retryCount;

    /**
     * Bound to the main looper, so ticks, retries and lists posted by onPlaylistLoaded all run on
     * the thread that gets the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    /**
     * True only from onPrepared until completion or release; it guards every player call that
     * needs a prepared player.
     */
    private boolean prepared;
    /**
     * A pause that arrives while Preparing is stored here and applied in onPrepared.
     */
    private boolean pauseWhenPrepared;
    /** Resume when audio focus comes back after a transient loss. */
    private boolean shouldResume;
    private AUDIO_STREAM_STATES state = AUDIO_STREAM_STATES.Stopped;
    /**
     * Set from PLAY intents and sent with every state broadcast.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /** The track in the player, which the list's current index may no longer point at. */
    private AudioItem currentItem;
    /** The track in the player is its downloaded copy in the audio cache. */
    private boolean playingCachedFile;
    /**
     * Fallback for getRepeatMode when no list is held; setPlaylist copies it from the list.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /** A PLAY request waiting for its list to be loaded. */
    private String pendingPlaylistId;
    /**
     * Track index and title of the parked PLAY request; meaningful only while pendingPlaylistId is
     * non-null.
     */
    private int pendingIndex = -1;
    private String pendingTitle;
    /**
     * At most one is registered, because listenToManager unregisters the previous one first.
     */
    private BroadcastReceiver managerReceiver;

    /**
     * Reschedules itself only while Playing, so the chain ends at the first tick after any other
     * state.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == AUDIO_STREAM_STATES.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Replays the list's current index, and does nothing if the list is gone or the index is
     * invalid; play and stop remove it, so a user action cancels a pending retry.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                play(playlist.getCurrentIndex());
            }
        }
    };

    /**
     * A manager has loaded a playlist. A PLAY request waiting for that list now plays; a list the
     * service already plays is replaced by the fresh copy, keeping the current track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Managers may call this from any thread; posting to the main handler keeps adoptPlaylist
        // in step with the player callbacks. With no running service the list is dropped.
        final AudioService service = running.get();
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(playlist);
                }
            });
        }
    }

    /** A manager has expanded a playlist: it is taken over as a loaded one is. */
    public static void onPlaylistExpanded(Playlist playlist) {
        // Goes through the same path, so an expanded copy replaces the held list by the same
        // rules.
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind, holding only a weak reference to the service.
        return new CacheBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through every branch and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // An ordinal out of range keeps the previous playerType, and a missing extra means the
            // first PlayerType.
            int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            if (type >= 0 && type < PlayerType.values().length) {
                playerType = PlayerType.values()[type];
            }
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed first so no retry or tick runs against the player being released.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        unregisterManagerReceiver();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        stopForeground(true);
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without a list id always uses the held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The request is for a list the service doesn't hold: its manager loads it and
            // onPlaylistLoaded plays the track.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                broadcastError(getString(R.string.error_no_playlist));
                return;
            }
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            // The receiver goes in before the send, so a failure report caused by the load is not
            // missed.
            listenToManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        // With no list or an empty one there is nothing to play.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // A bad index falls back to the list's current index, or to 0; for example, -1 with
        // current index 4 gives 4.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        index = findTrack(playlist, index, intent.getStringExtra(EXTRA_TITLE));
        // Play on the track in the player resumes it, or leaves it playing.
        if (player != null && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state != AUDIO_STREAM_STATES.Playing) {
                resume();
            }
            return;
        }
        play(index);
    }

    /** Drops a waiting PLAY request when its manager reports that the list could not be loaded. */
    private void listenToManager(String managerPrefix) {
        unregisterManagerReceiver();
        if (managerPrefix == null) {
            return;
        }
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One-shot: the first failure or error report removes the receiver and drops the
                // waiting request.
                unregisterManagerReceiver();
                if (pendingPlaylistId != null) {
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        // Both the manager's not-loaded and error broadcasts end the wait.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(managerReceiver, filter);
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void adoptPlaylist(Playlist loaded) {
        // The awaited list: it is adopted and played with a fresh retry count. If no valid index
        // is found, the list is held but nothing plays.
        if (loaded.id.equals(pendingPlaylistId)) {
            unregisterManagerReceiver();
            int index = findTrack(loaded, pendingIndex, pendingTitle);
            pendingPlaylistId = null;
            playlist = loaded;
            if (loaded.isValidIndex(index)) {
                retryCount = 0;
                play(index);
            }
        } else if (playlist != null && playlist != loaded && playlist.isSameAs(loaded)) {
            int index = loaded.indexOf(currentItem);
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    /** The requested index, or where the titled track is now if the list has changed since. */
    private static int findTrack(Playlist list, int index, String title) {
        // Title wins over index when they disagree: index 2 with title "B" returns 5 if "B" now
        // sits at 5. If no track has that title, the index comes back unchanged.
        AudioItem item = list.getItem(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < list.size(); i++) {
                if (title.equals(list.getItem(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    private void play(int index) {
        // A pending retry or list load is cancelled first, so this request wins over both.
        handler.removeCallbacks(retry);
        pendingPlaylistId = null;
        unregisterManagerReceiver();
        // Release must come before currentItem changes: releasePlayer saves the old track's
        // position under currentItem's URL.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        pauseWhenPrepared = false;
        // An index the list cannot resolve leaves the service Stopped with no player.
        if (currentItem == null) {
            setState(AUDIO_STREAM_STATES.Stopped);
            return;
        }
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is set before the data source, so the notification and foreground start at
        // once; screens then get the text and track-changed broadcasts.
        setState(AUDIO_STREAM_STATES.Preparing);
        broadcastNowPlayingText();
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            // Assets sit under the list's folder when it is set: folder "songs" and URL "a.mp3"
            // open "songs/a.mp3".
            if (currentItem.isAsset()) {
                String name = playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor fd = getAssets().openFd(name);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                    fd.close();
                }
            } else {
                CacheItem cached = cachedItem(currentItem);
                // A downloaded copy is played from its file path; with no path the URL is
                // streamed. playingCachedFile feeds isStreaming.
                String path = cached != null ? sharedCache().getDownloadedPath(currentItem.url) : "";
                playingCachedFile = path.length() > 0;
                player.setDataSource(playingCachedFile ? path : currentItem.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot play " + currentItem.url, e);
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void resume() {
        // Starts a prepared player, cancels a pending pause while preparing, and does nothing when
        // Stopped.
        if (player != null && prepared) {
            player.start();
            setState(AUDIO_STREAM_STATES.Playing);
        } else if (state == AUDIO_STREAM_STATES.Preparing) {
            pauseWhenPrepared = false;
        }
    }

    private void pause() {
        // Pausing saves the position, so a cached track starts there next time.
        if (state == AUDIO_STREAM_STATES.Playing) {
            player.pause();
            rememberPosition(player.getCurrentPosition());
            setState(AUDIO_STREAM_STATES.Paused);
        } else if (state == AUDIO_STREAM_STATES.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void stop() {
        // stop ends the service; the Stopped state also drops the foreground notification.
        handler.removeCallbacks(retry);
        pendingPlaylistId = null;
        unregisterManagerReceiver();
        releasePlayer();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(AUDIO_STREAM_STATES.Stopped);
        stopSelf();
    }

    private void previous() {
        if (playlist == null) {
            return;
        }
        // The list returns -1 when there is no earlier track; a prepared track then restarts from
        // 0.
        int index = playlist.previous();
        if (index != -1) {
            play(index);
        } else if (prepared) {
            // No track before the first one: the current track starts again.
            seekTo(0);
        }
    }

    private void next() {
        if (playlist == null) {
            return;
        }
        // MANUAL here and AUTOMATIC in onCompletion let the list apply its repeat and shuffle
        // modes differently for a user skip and a track end.
        int index = playlist.next(Playlist.AdvanceType.MANUAL);
        if (index != -1) {
            play(index);
        }
    }

    /** The shared audio cache the screens select, when it is loaded. */
    private static AudioCacheMap sharedCache() {
        // Null until the cache is loaded, so every caller goes through cachedItem's null check.
        return AudioCacheService.getCache(AudioCacheMap.SHARED);
    }

    /** A downloadable track's entry in the shared audio cache, or null. */
    private static CacheItem cachedItem(AudioItem item) {
        AudioCacheMap cache = sharedCache();
        return item != null && item.isDownloadable() && cache != null && cache.contains(item.url)
                ? cache.getItem(item.url) : null;
    }

    /** Keeps where a cached track stopped, so that it starts there next time. */
    private void rememberPosition(int position) {
        // Only downloadable tracks present in the shared cache keep a position.
        if (cachedItem(currentItem) != null) {
            sharedCache().setPosition(currentItem.url, position);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        // The position is read only from a prepared player, before release destroys it.
        if (prepared) {
            rememberPosition(player.getCurrentPosition());
        }
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from a player already released and replaced are ignored by this identity
        // check.
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        CacheItem cached = cachedItem(currentItem);
        // A cached track with a saved position starts there.
        if (cached != null && cached.position > 0) {
            player.seekTo(cached.position);
        }
        if (pauseWhenPrepared) {
            setState(AUDIO_STREAM_STATES.Paused);
        } else {
            player.start();
            setState(AUDIO_STREAM_STATES.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // Clearing prepared first stops the releasePlayer called by play or stop from overwriting
        // the 0 saved next with the end position.
        prepared = false;
        rememberPosition(0);
        // With no list the service stops.
        int index = playlist == null ? -1 : playlist.next(Playlist.AdvanceType.AUTOMATIC);
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    /** Reports the error and, until retryCount reaches MAX_RETRIES, tries the track again. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        if (mediaPlayer != player) {
            return true;
        }
        AudioItem item = currentItem;
        releasePlayer();
        retryCount++;
        setState(AUDIO_STREAM_STATES.Stopped);
        // The title, or the URL when the title is empty, or an empty name with no item.
        String name = item == null ? "" : item.title.length() > 0 ? item.title : item.url;
        broadcastError(getString(R.string.error_unable_to_play, name));
        if (retryCount < MAX_RETRIES) {
            handler.postDelayed(retry, RETRY_DELAY_MILLIS);
        } else {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
            stopSelf();
        }
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a pause caused by a transient loss is undone when focus returns.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (shouldResume && state == AUDIO_STREAM_STATES.Paused) {
                resume();
            }
            shouldResume = false;
        } else if (state == AUDIO_STREAM_STATES.Playing) {
            // A permanent loss pauses for good; a transient or ducking loss pauses and resumes on
            // gain.
            shouldResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            pause();
        }
    }

    /**
     * Order matters: the list copy and broadcast go first, then the ticker, then the notification,
     * which reads the new state.
     */
    private void setState(AUDIO_STREAM_STATES newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        broadcast(intent);
        if (newState == AUDIO_STREAM_STATES.Playing) {
            // Removing before posting keeps a single tick chain running.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
        updateNotification();
    }

    /** Foreground with a notification while a track plays or prepares; the notification stays while paused. */
    private void updateNotification() {
        if (state == AUDIO_STREAM_STATES.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelId = getString(R.string.audio_notification_channel);
        // Channels exist from Android O on; creating an existing channel again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId,
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.now_playing))
                .setContentText(getNowPlayingText())
                .setContentIntent(createScreenIntent())
                .setOngoing(state != AUDIO_STREAM_STATES.Paused)
                .build();
        if (state == AUDIO_STREAM_STATES.Paused) {
            // Leaves foreground but keeps the notification, then updates it under the same id.
            stopForeground(false);
            manager.notify(R.id.audio_playback_notification, notification);
        } else {
            startForeground(R.id.audio_playback_notification, notification);
        }
    }

    /** Reopens the screen of the playing list: the class named by its ownerClassName or its id. */
    private PendingIntent createScreenIntent() {
        Intent intent = null;
        if (playlist != null) {
            // The owner class name is tried first, then the list id; Class.forName without
            // initialising the class checks that the name is an Activity subclass.
            for (String name : new String[] {playlist.ownerClassName, playlist.id}) {
                try {
                    if (name != null && name.length() > 0
                            && Activity.class.isAssignableFrom(Class.forName(name, false, getClassLoader()))) {
                        intent = new Intent().setClassName(this, name);
                        break;
                    }
                } catch (ClassNotFoundException e) {
                    // Not a class name: try the next one.
                }
            }
        }
        // Otherwise the app's launch intent, or an empty intent if the package has none.
        if (intent == null) {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent == null) {
                intent = new Intent();
            }
        }
        // Brings back an existing screen instead of stacking a new one, and marks the start as
        // coming from the notification.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fromNotification", true);
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list's repeat mode is copied, so it survives losing the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    public AUDIO_STREAM_STATES getState() {
        return state;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /** The track's length in ms, or -1 while it is unknown (preparing, or a live stream). */
    public int getDuration() {
        // -1 while unprepared, for live streams, and when the player reports no positive length.
        if (!prepared || currentItem == null || currentItem.trackType.isLiveStream()) {
            return -1;
        }
        int duration = player.getDuration();
        return duration > 0 ? duration : -1;
    }

    public int getPosition() {
        // -1 until the player is prepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public boolean hasTrack() {
        return state != AUDIO_STREAM_STATES.Stopped && currentItem != null;
    }

    /** Playing, or preparing to play. */
    public boolean isPlaying() {
        // Preparing counts as playing, so play and pause buttons do not flicker while a track
        // loads.
        return state == AUDIO_STREAM_STATES.Playing || state == AUDIO_STREAM_STATES.Preparing;
    }

    public boolean isPaused() {
        return state == AUDIO_STREAM_STATES.Paused;
    }

    public boolean isStopped() {
        return state == AUDIO_STREAM_STATES.Stopped;
    }

    /** The track in the player comes from a URL rather than from the assets or the cache. */
    public boolean isStreaming() {
        // Streaming means a track is loaded and comes neither from the assets nor from a
        // downloaded file.
        return hasTrack() && !currentItem.isAsset() && !playingCachedFile;
    }

    public void seekTo(int position) {
        // Seeks before preparation are ignored; the new position is broadcast at once rather than
        // at the next tick.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Lets a screen choose whether the next focus gain resumes a paused track.
     */
    public void setShouldResume(boolean shouldResume) {
        this.shouldResume = shouldResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * The list's mode when a list is held, else the last one set or copied.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Set on both, so the mode holds with or without a list.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no list is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
