/*
 * Runs playlist load, expand, save and cancel requests as a background intent service and reports
 * each outcome through local broadcasts. onHandleIntent takes the request intents one at a time on
 * a worker thread and calls loadPlaylist, the expander or savePlaylist, then the broadcast
 * helpers. A cancel intent is caught earlier, in onStartCommand, which flags the running loader or
 * expander. The last loaded or expanded playlist lives in a static field that other classes read
 * and replace. Every status change goes through setStatus into shared preferences, so static
 * queries such as isBusy work without a service instance.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, queued intents reach onHandleIntent strictly one after another, so a save
 * never overlaps a load inside one instance.
 */
public class Audio606376_PlaylistManager extends IntentService {
    private static final String NAME =
            "com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606376.PlaylistManager";
    private static final String PREFIX =
            NAME + ".";
    private static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
            NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            NAME + ".broadcast.ERROR";
    /**
     * Extra keys use their own prefix, separate from the action and broadcast names built on
     * PREFIX.
     */
    private static final String EXTRA_PREFIX =
            "com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String PREFERENCES_NAME =
            NAME;
    private static final String STATUS_KEY = "STATUS";

    /**
     * 1000*60*60 is 3,600,000 ms per hour; times 24L gives 86,400,000 ms, one day. It applies when
     * a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 1000 * 60 * 60 * 24L;

    /**
     * Static so the playlist outlives each service instance, which the framework destroys once its
     * queue empties.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * The loader, expander, status and cancelled fields are written on the worker thread and read
     * on the main thread in onStartCommand and onDestroy, so volatile makes each write visible
     * there.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent is delivered, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Never reset, so once a cancel arrives every later request handled by this instance sees it
     * as cancelled.
     */
    private volatile boolean cancelled;

    public Audio606376_PlaylistManager() {
        super("Audio606376_PlaylistManager");
    }

    /**
     * A max age of 0 disables the freshness check in loadPlaylist, so a file of any age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio606376_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Reads the status persisted by storeStatus and returns UNKNOWN when nothing is stored yet.
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((null != prefs) && (prefs.contains(STATUS_KEY))) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * EXPANDING counts as busy and also as loading in isLoading, so one expand makes both queries
     * true.
     */
    static boolean isBusy(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaved(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.SAVED);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress read or write is cancelled only while the status is not SAVING, so
        // destroying the service leaves a running save to finish.
        if ((status != PlaylistStatus.SAVING) && (null != loader) &&
                (loader.isReading() || loader.isWriting())) {
            loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
        }
        if ((null != expander) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            // The status becomes LOADING first; loadPlaylist then replaces it with FRESH, STALE,
            // NOT_FOUND or ERROR_LOADING, or leaves it as LOADING when the loader was cancelled.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLIS);
                if ((null != filename) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel that arrives during
                    // the read yields CANCELLED_LOADING even when a playlist came back.
                    if (cancelled ||
                            ((null != loader) && (loader.isCancelled())) ||
                            (null != expander) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        // AudioService is told before the broadcast, and broadcastPlaylistLoaded
                        // also stores the playlist in the static field.
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null playlist without cancellation means stale, missing or unreadable;
                        // the broadcast carries the status set by loadPlaylist so receivers can
                        // tell which.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getLoadedPlaylist();
                if (null != currentPlaylist) {
                    // The id is captured up front, so each error broadcast below names the
                    // playlist that was being expanded.
                    final String currentPlaylistId = currentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // An absent extra yields 0, but each of the four IDs is passed to
                    // getStringArray, so the caller must supply a real string-array resource for
                    // every one.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.
                            getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (null != currentPlaylist) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // Assigned to the field before building, so a cancel from
                            // onStartCommand can reach it mid-build.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (null != expander) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist keeps the current one's metadata and gains the
                                // tracks from the four resource arrays.
                                expander.description = currentPlaylist.description;
                                expander.image = currentPlaylist.image;
                                expander.author = currentPlaylist.author;
                                expander.language = currentPlaylist.language;
                                expander.ownerClassName = currentPlaylist.ownerClassName;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // The expander's cancel flag is checked before the built playlist, so a cancel
                    // during build wins over a finished result.
                    if ((null != expander) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and the static field get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Saving runs only after the broadcast, so receivers hear of the expansion
                        // even if the save then fails.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds, which may be a playlist from an earlier
                // load or expand; savePlaylist reports ERROR_SAVING when it is null.
                Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the running request.
        if ((null != intent) &&
                (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (null != loader) {
                loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
            }
            if (null != expander) {
                expander.cancel();
            }
            // Stops the service, which triggers onDestroy; the cancel intent is still passed to
            // super and reaches onHandleIntent, where it does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the file opens without error or cancellation and passes the age check;
     * each outcome is recorded through setStatus.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is read before open, so the age is measured from the start of the
                // request.
                final long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                if ((!loader.isCancelled()) && (!loader.hasError())) {
                    final long age = currentTime - loader.lastModified;
                    // With maxAge 86,400,000 and a file modified two days earlier, age is
                    // 172,800,000, which exceeds the limit, so the status is STALE and null is
                    // returned. A future timestamp gives a negative age, which is also stale
                    // unless maxAge is 0 or less.
                    if ((maxAgeMillis <= 0) || (age >= 0) && (age <= maxAgeMillis)) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Succeeds only for a non-null playlist and a non-empty filename. Any rejected input, or an
     * IOException from write, falls through to ERROR_SAVING and an error broadcast with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onStartCommand can cancel the write and onDestroy sees
            // it is writing.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory copy for broadcasts and persists the same value for the static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is updated before sending, so receivers that call getLoadedPlaylist
            // see the new playlist.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Each extra is added only when known; expand errors pass no filename, and load and save
        // errors pass no playlist id.
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is persisted before the next step
                // runs; this blocks only the calling thread.
                editor.commit();
            }
        }
    }
}
