/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so the static helpers can read
 * progress without a service instance. A load reads a file through Playlist.PlaylistLoader and, if
 * the file is fresh, sets the shared static currentPlaylist and tells AudioService. Expand and
 * save both start from currentPlaylist, so they only succeed after a load or setCurrentPlaylist.
 * CANCEL is handled on the main thread in onStartCommand, which cancels the running loader or
 * expander while the worker is still busy.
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

public class Audio606438_PlaylistManager extends IntentService {

    // Actions handled by this service: LOAD, EXPAND and SAVE in the background thread,
    // CANCEL in onStartCommand.
    private static final String ACTION_LOAD = "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.action.CANCEL";
    /**
     * Start of every broadcast action name; getPrefix hands it out so receivers can match these
     * actions.
     */
    private static final String PREFIX = "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file that holds the persisted status under
     * STATUS_PREF_KEY.
     */
    private static final String PREFS_NAME = "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Broadcast actions sent back to local receivers; each carries a subset of the EXTRA_ keys
     * below.
     */
    public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_PREFIX = "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.";
    // Parameters used by this class:
    // Returning parameters:
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    // Parameters of this very same class, received in Intents:
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // Playlist last loaded or expanded by this service
    private static Playlist currentPlaylist;
    /**
     * Since, at the moment, this service only performs one action at a time, a class object can be
     * used, which is more  convenient.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Operations can be cancelled multiple times, at different stages.
     */
    private volatile boolean cancelled;
    // Broadcaster used to send Intents back:
    private LocalBroadcastManager broadcaster;
    /**
     * Current status of the service (not exactly the status of the playlist).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio606438_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio606438_PlaylistManager");
    }

    /**
     * Creates an Intent that makes this service load the playlist stored in the given file.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent result = new Intent(ACTION_LOAD, null, context, Audio606438_PlaylistManager.class);
        // An empty or null name makes onHandleIntent report ERROR_LOADING without opening
        // anything.
        result.putExtra(EXTRA_FILENAME, fileName);
        // 0: the age of the file is not checked
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns a playlist only when open succeeds, is not cancelled and the file passes the age
     * check; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
        Playlist playlist = null;

        try {
            // Loads the playlist
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // Taken before open, so the age is measured from the start of the load.
                long timeNow = System.currentTimeMillis();
                loader.open(this, fileName);

                {
                    // If open was cancelled, nothing is read and the status stays LOADING, as set
                    // by onHandleIntent; if it failed, the status is ERROR_LOADING.
                    if (!loader.isCancelled() && !loader.hasError()) {
                        // With maxAgeInMillis 86400000 and a file modified 90000000 ms ago, age
                        // exceeds the limit and the file is STALE; a negative age, a timestamp in
                        // the future, is treated as stale too, and a limit of 0 or less skips the
                        // check.
                        long age = timeNow - loader.lastModified;
                        if (maxAgeInMillis > 0
                                && (age < 0 || age > maxAgeInMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            // REM: called in background thread, this is why we need to broadcast
                            // the results...
                            playlist = loader.read(this);

                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context and still reflects the last
     * setStatus after the service has stopped; it gives UNKNOWN when nothing was stored.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_PREF_KEY)) {
                // The stored string must be a PlaylistStatus name, as saveStatus writes it, or
                // valueOf throws IllegalArgumentException.
                result = PlaylistStatus.valueOf(
                        settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Handles action Save in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Starts true, so a null playlist, a null or empty file name and an IOException all end in
        // ERROR_SAVING and an ERROR broadcast.
        boolean error = true;
        try {
            if (playlist != null
                    && fileName != null
                    && !"".equals(fileName)) {
                // This method is also called after expanding, therefore re-set-it
                setStatus(PlaylistStatus.SAVING);
                // Replacing loader with one wrapping this playlist means onDestroy and CANCEL act
                // on the writer, not on an earlier reader.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.write(this, fileName);
                    error = false;
                    // Set before broadcasting, so a receiver that checks the stored status already
                    // sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field supplies EXTRA_STATUS in broadcasts; the persisted copy serves getStoredStatus and
     * the is… helpers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_PREF_KEY, newStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String prefKey, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(prefKey, value.name());
                // commit writes synchronously, so the stored status is in place before the caller
                // sends its broadcast.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so callers must call setStatus first; that is how
     * receivers tell a cancellation from an error.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Like the two helpers below, it checks the persisted status, not the live field of a
        // running instance.
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent, and every broadcast method
        // relies on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; a running load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            // A loader that is neither reading nor writing is left alone; setting its action is
            // how it is asked to stop.
            if (loader != null
                    && (loader.isReading() || loader.isWriting())) {
                loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
            }
        }
        // The expander is cancelled whatever the status is, unlike the loader above.
        if (expander != null
                && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before reading extras, so a load that stops early still leaves LOADING or a
                // later status stored.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // The one-day default applies only when the extra is absent; createLoadIntent
                // always puts 0, which disables the age check.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (fileName != null
                        && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeInMillis);
                    // Before returning if the operation is cancelled
                    // set it in the status...
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // notifies a new "current" playlist
                                final Intent loaded = new Intent();
                                loaded.setAction(ACTION_PLAYLIST_LOADED);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // sets the current playlist HERE, once loading was not cancelled,
                                // and AudioService is notified of it
                                currentPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                loaded.putExtra(EXTRA_FILENAME, fileName);
                                // The id lets receivers match this broadcast to the playlist that
                                // getCurrentPlaylist now returns.
                                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loaded);
                            }
                        } else {
                            final Intent notLoaded = new Intent();
                            notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(notLoaded);
                        }

                    }
                } else {
                    // Reached for a null or empty file name; no loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first, so isExpanding and isLoadingOrExpanding report true during the whole
                // expansion.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    // Captured up front so the error broadcasts below can name the source
                    // playlist.
                    final String sourcePlaylistId = sourcePlaylist.id;
                    final Playlist expandedPlaylist;
                    // Each id must name a string-array resource when expansion runs, since
                    // getStringArray throws Resources.NotFoundException for an unknown id such as
                    // the default 0.
                    final int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracksTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; with the flag set, savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expand only if the operation is not cancelled
                    if (!cancelled) {
                        Resources res;
                        if (sourcePlaylist != null
                                && (res = getResources()) != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (expander != null) {
                                String[] tracks = res.getStringArray(tracksResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descr = res.getStringArray(descrResId);
                                String[] trackTypes = res.getStringArray(tracksTypesResId);

                                // copying all relevant source playlist info
                                expander.description = sourcePlaylist.description;
                                expander.tracksFolder = sourcePlaylist.tracksFolder;
                                expander.defaultTrackType = sourcePlaylist.defaultTrackType;
                                expander.tracksPrefix = sourcePlaylist.tracksPrefix;
                                expander.folder = sourcePlaylist.folder;
                                expandedPlaylist = expander.addTracks(tracks,
                                        titles, descr, trackTypes).build();

                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        // A cancel that arrived before the expansion started returns at once
                        // without creating a new expander.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    // A cancel delivered while addTracks or build ran wins over any playlist they
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // EXPANDED is stored before AudioService and receivers are told, so
                            // they see the final status.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is replaced by it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // Broadcast it
                            if (expandedPlaylist != null) {
                                // notifies a new "current" playlist
                                final Intent expanded = new Intent();
                                expanded.setAction(ACTION_PLAYLIST_EXPANDED);
                                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                                // sets the current playlist HERE
                                currentPlaylist = expandedPlaylist;
                                expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(expanded);
                            }
                            // Do we need to save the playlist ?
                            if (saveAfterExpanding) {
                                // savePlaylist sets SAVING again, so the stored status moves from
                                // EXPANDED to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    // No playlist has been loaded or set, so the error carries neither file name
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                            null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist; a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand !
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so the cancel reaches a loader
        // or expander that the worker is still running instead of waiting in the queue.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
            if (expander != null)
                expander.cancel();
            // Stopping the service also brings onDestroy, which repeats the cancellation checks.
            stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
