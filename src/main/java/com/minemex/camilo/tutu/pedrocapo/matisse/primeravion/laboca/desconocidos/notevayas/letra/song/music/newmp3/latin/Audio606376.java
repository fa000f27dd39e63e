/*
 * Shows one activity's track list in a RecyclerView with play, pause, previous, next, seek,
 * shuffle and repeat controls, and drives playback by binding to AudioService and cache state by
 * binding to AudioCacheService while the activity is started. Loading, expanding and saving the
 * list go to Audio606376_PlaylistManager as intents, and its answers come back as local broadcasts
 * to PlaylistManagerReceiver, which swaps in the new Playlist and hands it to the audio service.
 * Service state and position broadcasts reach AudioServiceReceiver, which updates the controls
 * only while the service is playing this activity's playlist. The playlist, audioService and
 * audioCacheService fields are shared by the receivers, the two ServiceConnections and the
 * CacheSyncTask, which runs only once both services are bound. The row context menu offers track
 * info dialogs, sharing, setting a track as ringtone, notification or alarm sound after the needed
 * permissions, and cache actions.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio606376 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent named
     * "material" can be reached.
     */
    private static AndromoActivity.ParentHelper parentHelper =
            new AndromoActivity.ParentHelper();

    /**
     * Sound type (1, 2 or 3, the same numbers as the context-menu groups) of a set-sound request
     * that is waiting on a permission, or -1 when none is pending. onActivityResult and
     * onRequestPermissionsResult finish the request from it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index paired with pendingRequestCode. Both are set together, and both go back to -1
     * whenever the request is carried out, refused or cancelled.
     */
    private int pendingItemIndex = -1;
    /**
     * Set in onCreate. onStart registers all four receivers with it and onStop unregisters them,
     * so broadcasts arrive only while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when a refresh spinner was asked for before the options menu, and so refreshMenuItem,
     * existed; onCreateOptionsMenu starts the spinner then. It is saved across recreation so an
     * expansion still running keeps its spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Tint for the transport buttons, the title and time labels, and for the shuffle and repeat
     * indicators when they are active. applyThemeColors replaces the starting value from the
     * swatch or from the toolbar theme.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
     * it from primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * True between onServiceConnected of audioConnection and either onServiceDisconnected or
     * onStop. startCacheSync and playTrack check it.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called for the audio service and cleared only in onStop, so onStart
     * does not bind a second time while a bind is still on its way.
     */
    private boolean serviceBinding = false;

    /**
     * The only sync task kept. startCacheSync cancels the previous one before starting a new one,
     * and onStop cancels it with interruption.
     */
    private Audio606376.CacheSyncTask cacheSyncTask;

    /**
     * Whether the options menu keeps its refresh item; true when the resource playlist has
     * expandable tracks. It is saved across recreation because onCreate skips recomputing it while
     * the playlist manager is busy.
     */
    private boolean needRefreshAction;
    /**
     * True from onServiceConnected of cacheConnection until the service disconnects or onStop
     * unbinds it.
     */
    private boolean cacheBound;
    /**
     * Cache service taken from the binder. Menu actions call it directly when it is set and
     * otherwise send an intent to AudioCacheService; onStop sets it back to null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Binding to AudioCacheService, made in onStart and released in onStop.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {

                // Runs when the connection to the cache service is lost; the bound flag drops so
                // startCacheSync stops running and the next onStart binds again.
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    cacheController = null;
                }

                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    // The binder must be a CacheBinder, whose serviceRef is read for the service
                    // object; any other binder type makes this cast throw ClassCastException.
                    audioCacheService =
                            (AudioCacheService) ((CacheBinder) service).serviceRef.get();
                    cacheBound = true;
                    // switchToCache and mergeAndDelete run before startCacheSync, so the sync
                    // reads the cache only after both calls have returned.
                    audioCacheService.switchToCache("audio_cache.dat");
                    audioCacheService.mergeAndDelete(
                            "Audio606376_cache.dat");
                    // Does nothing until the audio service is bound as well. Whichever of the two
                    // connections finishes last sets the sync going, since audioConnection calls
                    // it too.
                    startCacheSync();
                }
            };
    private AudioCacheController cacheController;
    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters and
     * clears it.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Item whose info is being fetched behind progress dialog 3. The context menu sets it before
     * showDialog(3), onPrepareDialog reads it, and each finishing or cancelling path sets it back
     * to null. onSaveInstanceState keeps it, so onCreate can tell that a lookup was running.
     */
    AudioItem trackInfoItem;
    /**
     * Running tag or metadata lookup, kept so cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose metadata lookup returned no result. isNewHtml refuses to query it
     * again, so the next info request for it shows the dialog without metadata. It is written from
     * the ShoutcastInfoTask listener, hence volatile, and it is kept across recreation.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;
    /**
     * Looked up in onCreate. Its adapter is an AudioListAdapter built by refreshList, and several
     * handlers redraw it with notifyDataSetChanged.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to scroll to the saved row in restoreListPosition and to the current track from the
     * menu, and to read the first fully visible row in saveListPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True while info dialog 2 is open; its OK and cancel handlers clear it. onCreate uses it to
     * pass a zero max age to loadPlaylist while such a dialog is being restored.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be replaced by a list the playlist manager loaded or
     * expanded, or by the service's own object when onServiceConnected finds the service already
     * on the same list.
     */
    private Playlist playlist;
    /**
     * Track index from the AUTO_PLAY_TRACK intent extra, -1 when none. refreshList or
     * onServiceConnected, whichever first has both a playlist and a service, handles it once and
     * then sets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch, with no saved state, that was not marked fromNotification. The
     * first of refreshList and onServiceConnected that can act on it may start track 0 and clears
     * it.
     */
    private boolean startAtFirstTrack;
    /**
     * Whether any track in the resource arrays is expandable. True means the list is loaded from
     * and saved to the playlist file instead of being built in place.
     */
    private boolean playlistExpandable;


    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result broadcasts and unregistered in
     * onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager service.
     * The result arrives later as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which
     * takes the new list and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606376.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio606376_PlaylistManager.class);
        // Shell carrying the id, expand mode, current shuffle and repeat modes and owner class;
        // the tracks themselves are named by the array resource ids put in the intent below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
                this);
        builder.id = "Audio606376/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The shell travels through the manager's static setLoadedPlaylist rather than as an
        // intent extra; the receiver reads the expanded result back with getLoadedPlaylist.
        Audio606376_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio606376_track_files);
        intent.putExtra("com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio606376_track_titles);
        intent.putExtra("com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio606376_track_descriptions);
        intent.putExtra("com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio606376_track_types);
        intent.putExtra("com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.FILENAME",
                "Audio606376_playlist.json");
        // Asks the manager to write the expanded list to the playlist file itself, which is why
        // the PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // When the menu is not built yet this only records the request in startProgressWhenReady.
        startRefreshSpinner();
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean reattachToService;
            Playlist.RepeatMode loadingRepeat;
            Playlist.ShuffleMode loadingMode;
            Playlist newPlaylist;
            if ("com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606376.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // one this activity showed until now. It is true when the service has no list or
                // is on that old list, and then the new list is handed to the service below.
                reattachToService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap and applied to the new list, so the loaded
                // file cannot change the modes the user picked; getRepeatMode and getShuffleMode
                // prefer the saved preferences.
                loadingRepeat = getRepeatMode();
                loadingMode = getShuffleMode();
                newPlaylist = Audio606376_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loadingRepeat;
                    playlist.shuffleMode = loadingMode;
                    // Passes the new list to the service and carries over its current track,
                    // unless the service is playing a different list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the list back to the file with the modes just applied; the expanded
                    // branch below leaves saving to the manager.
                    savePlaylist();
                    if (reattachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    // If playback of this list is paused, the current time starts blinking again.
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() ==
                                    AudioService.AUDIO_STREAM_STATES.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so it is built afresh from the resource arrays; the
                // spinner started there stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING
                // status.
                expandPlaylist();
            } else if ("com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606376.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same reattach test and mode carry-over as for PLAYLIST_LOADED.
                reattachToService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                loadingRepeat = getRepeatMode();
                loadingMode = getShuffleMode();
                newPlaylist = Audio606376_PlaylistManager.getLoadedPlaylist();
                // Same swap as for PLAYLIST_LOADED, without savePlaylist, updateControls or
                // startBlinking.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loadingRepeat;
                    playlist.shuffleMode = loadingMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (reattachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when no list came back, so the spinner goes off after every finished
                // expansion.
                stopRefreshSpinner();
            } else if ("com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606376.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606376.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Status name sent with ERROR; without it nothing happens.
                String errorName =
                        intent.getStringExtra(
                                "com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    // valueOf throws IllegalArgumentException if the name matches no
                    // PlaylistStatus constant.
                    PlaylistStatus error =
                            PlaylistStatus.valueOf(
                                    errorName);
                    // Only expansion starts the spinner, so only ERROR_EXPANDING needs to stop it;
                    // every other status is ignored.
                    switch (error) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver
            playlistManagerReceiver;

    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String errorMsg;
            // Broadcasts from playback of another activity's playlist are dropped, so these
            // controls only follow this activity's list.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.STATE_CHANGED"
                    .equals(action)) {
                AudioService.AUDIO_STREAM_STATES state;
                // The state extra must be present and hold a constant's name: valueOf throws
                // NullPointerException on null and IllegalArgumentException on an unknown name.
                String stateName =
                        intent.getStringExtra(
                                "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.STATE");
                state = AudioService.AUDIO_STREAM_STATES
                        .valueOf(stateName);
                switch (state) {
                    // A new track is loading: its title comes from the service, and the bar and
                    // time are reset before position updates start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(
                                    audioService
                                            .getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // updateControls reads the duration, sets the bar's range and schedules
                    // progressUpdater.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Shows the play button and blinks the current time while paused.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    // Bar and time go back to zero and the blinking ends.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        // A real title is cleared to empty on stop; the no_track text is left
                        // showing.
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R
                                                .string
                                                .no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw so the per-row play state follows the new service state.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    // Position in the same units as the bar's max (the service's getDuration) and
                    // as TimeUtils.formatTime takes; 0 when the extra is missing.
                    int newPosition = intent
                            .getIntExtra(
                                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeUtils.formatTime(
                            newPosition));
                }
            } else if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String trackTitle = intent
                        .getStringExtra(
                                "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text that arrives while the
                // service is stopped and a real title is showing blanks the title instead, as the
                // Stopped case does. Example: "Song A" shown, service stopped, "Song B" arrives,
                // and the title becomes empty.
                if (trackTitle == null ||
                        trackTitle.length() == 0) {
                    trackTitle = getString(
                            R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() ==
                                    AudioService.AUDIO_STREAM_STATES
                                            .Stopped) {
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R
                                                .string
                                                .no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.TRACK_CHANGED"
                    .equals(action)) {}
            else if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.ERROR"
                    .equals(action)) {
                // The service's error message replaces the title; a missing message leaves the
                // title as it was.
                errorMsg = intent.getStringExtra(
                        "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    private AudioServiceReceiver
            audioServiceReceiver;

    /**
     * A loaded cache index and a playback change are reconciled by the cache sync, which redraws
     * the rows when something changed. Any other cache change redraws the rows at once.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The STATE_CHANGED action here is the audio service's own broadcast, also heard by
            // AudioServiceReceiver; the sync uses it to move the rows' cache statuses between
            // playing, streaming, paused and stopped.
            if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.LOADED".equals(action) ||
                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.STATE_CHANGED".equals(action)) {
                startCacheSync();
            } else if (recyclerView != null &&
                    recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * -1 until onCreate fills it from AppInfo.getDefaultColor; it is passed on to
     * AppInfo.getAppName when a share text needs a fallback.
     */
    int defaultColor = -1;

    private int lastRotation = -1;

    /**
     * True only when both the service and this list exist and the service's list isSameAs this
     * one. Most control updates and the audio broadcast receiver are gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean retval = false;
        if (audioService != null &&
                playlist != null) {
            retval = playlist.isSameAs(
                    audioService.getPlaylist());
        }
        return retval;
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the result is true
     * there; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M) {
            retval = Settings.System
                    .canWrite(this);
        }
        return retval;
    }

    /**
     * A missing TelephonyManager counts as a phone, so the ringtone entry is kept; otherwise any
     * phone type other than PHONE_TYPE_NONE counts.
     */
    private boolean isPhoneActive() {
        TelephonyManager tm =
                (TelephonyManager)
                        getSystemService(
                                Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return (tm.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        boolean waiting = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waiting = false;
        }
        startProgressWhenReady = waiting;
    }

    /**
     * Collapses the refresh item's action view if present, and always drops a deferred request so
     * a later menu creation does not start a spinner asked for earlier.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat
                    .collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * These gate the context-menu entries for ringtone, notification, alarm and share, and
     * onContextItemSelected checks them again before acting. All start true.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * Whether onCreateOptionsMenu keeps the share item as an always-shown action or removes it.
     */
    private boolean showShareAction = true;

    /**
     * Refresh item from the options menu; null before the menu is created and when
     * needRefreshAction had it removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created on first use by showToast and reused, so a new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;

    /**
     * Contents of info dialog 2. They are filled before showDialog(2), copied into the dialog's
     * views by onPrepareDialog, and saved in the instance state so a recreated dialog shows the
     * same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * View of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view, restored after layout by onPrepareDialog and
     * reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Looked up again by updateControls on each call and set to null in onStop; progressUpdater
     * and the receivers skip their bar updates while it is null.
     */
    private SeekBar seekBar;

    /**
     * Swatch colour from onToolbarSwatchReady, also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even if the title view is missing. Comparing it with
     * the no_track string tells whether a real title is showing; it is saved and restored with the
     * instance state.
     */
    private String statusText;

    /**
     * Service object from the audioConnection binder; null before the first connection and after
     * onDestroy. Disconnects and onStop leave it in place.
     */
    private AudioService audioService;

    /**
     * Its runnable toggles the current-time label between visible and invisible. startBlinking and
     * stopBlinking run and halt the timer while playback of this list is paused.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {

                    // blinkVisible flips only when the label exists. Starting from false, the
                    // first run hides the label and the next one shows it.
                    if (currentTimeView != null) {
                        currentTimeView
                                .setVisibility(
                                        blinkVisible ?
                                                View.VISIBLE :
                                                View.INVISIBLE);
                        blinkVisible =
                                !blinkVisible;
                    }
                }
            });

    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread; the lookup callbacks post their dialog changes
     * through it.
     */
    private final Handler handler =
            new Handler();

    /**
     * Refreshes the bar and current time from the service position and posts itself again one
     * second later, but only while the service reports playing, so the polling ends by itself on
     * pause or stop.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {

                    int position;
                    if (audioService == null) {
                        return;
                    }
                    if (seekBar != null) {
                        position = audioService
                                .getPosition();
                        // -1 means the service has no position, and the time then reads 0:00.
                        if (position != -1) {
                            seekBar.setProgress(
                                    position);
                            setCurrentTime(
                                    TimeUtils.formatTime(
                                            position));
                        } else {
                            seekBar.setProgress(
                                    position);
                            setCurrentTime(
                                    "0:00");
                        }
                        if (audioService
                                .isPlaying()) {
                            seekBar.postDelayed(
                                    progressUpdater,
                                    1000);
                        }
                    }
                }
            };

    /**
     * Looked up lazily by the setters; trackTitleView is reset to null in onStop and after
     * playTrack so it is found again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tints the controls. A swatchTextColor of -1 means no swatch colour, so the primary colour
     * comes from whether the toolbar theme is dark; with no toolbar theme attribute primaryColor
     * keeps its previous value. The secondary colour is derived from the primary one when the
     * theme is known and equals it otherwise.
     */
    private void applyThemeColors(int swatchTextColor) {

        if (swatchTextColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                swatchTextColor = ThemeUtils.getControlColor(
                        ThemeUtils.isDarkTheme(this, themeResId));
                primaryColor = swatchTextColor;
            }
        } else {
            primaryColor = swatchTextColor;
        }
        // Starts equal to primaryColor so it is defined even when the theme attribute is missing.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryControlColor(
                    ThemeUtils.isDarkTheme(this, themeResId), primaryColor);
        }
        // Each view may be absent from the layout, so every lookup is null-checked before tinting.
        ImageView imageView = findViewById(
                R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(
                R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(
                R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView =
                findViewById(
                        R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = findViewById(
                R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(
                R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators get the secondary colour here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor when active.
        imageView = findViewById(
                R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(
                    secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(
                R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(
                    secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textView =
                findViewById(
                        R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is on this list, so playback of another list shows the play button.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(
                    R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(
                    R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Brings bar, times, title and buttons in line with the service. Without playback of this list
     * everything is reset to zero and no_track; otherwise the bar's max is set to the duration,
     * position and title are shown, polling starts if playing, and a seek listener is installed.
     */
    private void updateControls() {
        int position;
        int duration;
        // Looked up on every call because onStop drops the reference.
        seekBar = findViewById(
                R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null ||
                    !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(
                        getString(
                                R.string.no_track));
                stopBlinking();
                // Rows redraw so none of them still shows a play state.
                RecyclerView.Adapter adapter =
                        this.recyclerView
                                .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // The bar's max is the duration, so progress values from getPosition and those
                // passed to seekTo use the same units.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService
                            .getDuration());
                    // The title is taken from the service only when nothing or the no_track text
                    // is showing, so a title or error the receiver set stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(
                                    getString(R
                                            .string
                                            .no_track))) {
                        setTrackTitle(audioService
                                .getNowPlayingText());
                    }
                    // -1 from getPosition or getDuration means unknown and shows 0:00.
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(
                                position);
                        setCurrentTime(
                                TimeUtils.formatTime(
                                        position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration =
                            audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(
                                TimeUtils.formatTime(
                                        duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second polling; progressUpdater stops posting itself once
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(
                                progressUpdater,
                                1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(
                                    SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(
                                    SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser) {
                                // Only drags by the user act, not the setProgress calls made here.
                                // The service seeks only when it is on this list, while the time
                                // label follows the thumb either way.
                                if (fromUser &&
                                        audioService !=
                                                null) {
                                    if (isPlayingPlaylist()) {
                                        audioService
                                                .seekTo(
                                                        progress);
                                    }
                                    setCurrentTime(
                                            TimeUtils
                                                    .formatTime(
                                                            progress));
                                }
                            }
                        });
                updatePlayButtons(audioService
                        .isPlaying());
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return "audio_event";
    }

    /**
     * Builds the controls and list, restores the saved dialog and spinner state, and obtains the
     * playlist: from the playlist file through the manager when tracks are expandable, or built at
     * once from the resource arrays otherwise. Playback of a requested track waits for refreshList
     * or the service connection, whichever has both a playlist and a service.
     */
    @Override
    public void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers.
        localBroadcastManager =
                LocalBroadcastManager
                        .getInstance(this);
        setToolbarTitle(
                R.string.Audio606376_activity_title);
        // The controls layout is inflated into the stub; with an inflated id of NO_ID the inflated
        // view keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = findViewById(
                R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(
                    R.layout.music_controls);
            stub.setInflatedId(
                    View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All transport and mode buttons route to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = findViewById(
                    R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(
                    this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(
                    R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton
                    .setOnClickListener(this);
        }
        ImageButton imageButton =
                findViewById(
                        R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(
                    this);
        }
        imageButton =
                findViewById(
                        R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(
                    this);
        }
        imageButton =
                findViewById(
                        R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(
                    this);
        }
        imageButton =
                findViewById(
                        R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(
                    this);
        }
        this.recyclerView =
                findViewById(
                        R.id.recycler);
        // Row changes never resize the RecyclerView itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager =
                new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(
                this.layoutManager);
        // Filled once per instance from AppInfo.
        if (defaultColor == -1) {
            defaultColor = AppInfo
                    .getDefaultColor(this);
        }
        boolean gettingTrackInfo;
        // gettingTrackInfo starts as the saved SHOWING_TRACK_INFO flag and becomes true if a
        // lookup item was saved, so it means an info dialog is shown or being fetched.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState
                    .getBoolean(
                            SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml =
                    savedInstanceState
                            .getString(
                                    LAST_BAD_7_HTML);
            trackInfoItem =
                    savedInstanceState
                            .getParcelable(
                                    GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState
                            .getString(
                                    TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState
                            .getString(
                                    TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState
                            .getString(
                                    TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState
                            .getString(
                                    TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState
                            .getString(
                                    TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState
                            .getString(
                                    TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState
                            .getInt(
                                    TRACK_INFO_SCROLL_Y,
                                    0);
            statusText =
                    savedInstanceState
                            .getString(
                                    STATUS_TEXT);
            // Puts back the title shown before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState
                            .getBoolean(
                                    START_PROGRESS_WHEN_READY);
            needRefreshAction =
                    savedInstanceState
                            .getBoolean(
                                    NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState
                            .getBoolean(
                                    "PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        // AUTO_PLAY_TRACK asks for one track to start; fromNotification marks a launch that must
        // not start at track 0.
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra(
                    AUTO_PLAY_TRACK,
                    -1);
            fromNotification =
                    intent.getBooleanExtra(
                            "fromNotification",
                            false);
        } else {
            fromNotification = false;
        }
        // Only a fresh launch not marked fromNotification starts at track 0; a recreation keeps
        // whatever is playing.
        this.startAtFirstTrack =
                (savedInstanceState == null &&
                        !fromNotification);
        // While the manager is busy with an earlier load or expansion no new request is made; the
        // running one delivers its list through the receiver registered in onStart.
        if (!Audio606376_PlaylistManager
                .isBusy(this)) {
            playlistExpandable =
                    Playlist.hasExpandableTracks(
                            this,
                            R.array.Audio606376_track_types,
                            R.array.Audio606376_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved list up to 86400000 ms (24 hours) old is accepted; while an info dialog
                // is shown or fetched, 0 is passed instead.
                long maxExpireMillis =
                        (!showingTrackInfo &&
                                !gettingTrackInfo) ?
                                86400000L :
                                0L;
                loadPlaylist(maxExpireMillis);
            } else {
                // Without expandable tracks the list is built synchronously from the resource
                // arrays and shown at once, with no playlist file involved.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(
                                this);
                builder.id = "Audio606376/playlist_0";
                Playlist.PlaylistExpander trackBuilder =
                        builder.addTracks(this,
                                R.array.Audio606376_track_files,
                                R.array.Audio606376_track_titles,
                                R.array.Audio606376_track_descriptions,
                                R.array.Audio606376_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode =
                        getShuffleMode();
                trackBuilder.repeatMode =
                        getRepeatMode();
                trackBuilder.ownerClassName =
                        getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // A recreation keeps the restored flags; only a fresh start recomputes them here.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.hasExpandableTracks(
                                this,
                                R.array.Audio606376_track_types,
                                R.array.Audio606376_track_files);
                needRefreshAction =
                        playlistExpandable;
            }
            // An expansion already running gets its spinner back.
            if (Audio606376_PlaylistManager
                    .isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager
                .loadContentAd(this,
                        findViewById(
                                R.id.contentAdLayout));
        // Rotation at creation is kept in lastRotation.
        WindowManager wm =
                (WindowManager) getSystemService(
                        Context.WINDOW_SERVICE);
        Display display =
                wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation =
                    display.getRotation();
        }
        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // text colour.
        applyThemeColors(-1);
    }

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise giving the
     * existing one the new list, then restores the saved scroll position. If the service is
     * connected it handles a pending start request, starting playback only when the service is
     * stopped or paused on another list, so current playback of this list is never interrupted.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter gets this activity as track-click and context-menu listener, plus the
            // row layout.
            if (recyclerView.getAdapter() ==
                    null) {
                recyclerView.setAdapter(
                        new AudioListAdapter(this,
                                this, this, playlist,
                                R.layout.audio_list_row_audio606376));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Jumps back to the row saved by saveListPosition, or to the top when none was saved.
            restoreListPosition();
            // Without a service nothing is handled here; onServiceConnected applies the same rules
            // later.
            if (playlist != null &&
                    audioService != null) {
                boolean samePlaylist;
                if (autoPlayTrack >= 0) {
                    boolean playingPlaylist =
                            playlist
                                    .isSameAs(
                                            audioService
                                                    .getPlaylist());
                    // Example: the service is paused on another activity's list, so the requested
                    // track starts; paused on this list, it stays paused and the request is
                    // dropped.
                    if (audioService.isStopped() ||
                            (audioService
                                    .isPaused() &&
                                    !playingPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether a track started or not, so the request is honoured at most
                    // once.
                    this.autoPlayTrack = -1;
                } else if (startAtFirstTrack) {
                    samePlaylist =
                            playlist.isSameAs(
                                    audioService
                                            .getPlaylist());
                    if (audioService
                            .isStopped() || (audioService
                            .isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // No start request is pending and startAtFirstTrack is already false.
                    return;
                }
                // An autoplay request also ends a pending start at track 0.
                startAtFirstTrack = false;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(
                R.string.Audio606376_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's
     * own getPreferences file that keeps the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Saved preference first, then this list's mode, the service's mode and OFF.
     * getSavedRepeatMode already falls back to OFF whenever the preferences exist, so the later
     * choices are reached only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode =
                getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode =
                        audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode =
                getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode =
                        playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService
                        .getShuffleMode();
            } else {
                shuffleMode =
                        Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * An unset key reads as OFF; a stored name that matches no RepeatMode makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Unset reads as SEQUENTIAL; setPlaylistMode writes the key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL
                                    .name()));
        }
        return shuffleMode;
    }

    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK are keys in the activity's getPreferences file
     * written by saveListPosition. AUTO_PLAY_TRACK is an intent extra, and the remaining keys name
     * instance-state entries.
     */
    private static final String LIST_INDEX =
            "listIndex";
    private static final String PLAYER_STATE =
            "playerState";
    private static final String CURRENT_TRACK =
            "currentTrack";
    private static final String AUTO_PLAY_TRACK =
            "AutoPlayTrack";
    private static final String SHOWING_TRACK_INFO =
            "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML =
            "LastBad7Html";
    /**
     * Holds the parcelled AudioItem of a lookup in progress, not a boolean.
     */
    private static final String GETTING_TRACK_INFO =
            "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE =
            "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM =
            "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST =
            "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR =
            "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST =
            "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION =
            "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y =
            "TrackInfoScrollY";
    private static final String STATUS_TEXT =
            "StatusText";
    /**
     * Stores startProgressWhenReady.
     */
    private static final String START_PROGRESS_WHEN_READY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION =
            "NeedRefreshAction";

    /**
     * Scrolls to the row index saved by saveListPosition, or to row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs =
                getPreferences(
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs
                    .getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager
                        .scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the player state and current index of the playlist,
     * in the activity's preferences. It is called from onPause and before a refresh so the list
     * returns to the same place.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as in an empty list, and 0 is stored then.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs =
                    getPreferences(
                            Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor =
                        prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX,
                            listIndex);
                    if (playlist != null) {
                        editor.putString(
                                PLAYER_STATE,
                                playlist.playerState
                                        .name());
                        editor.putInt(
                                CURRENT_TRACK,
                                playlist
                                        .getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the bar up again if onStop dropped it, then zeroes bar and time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(
                    R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Shows the modes that getShuffleMode and getRepeatMode resolve, which prefer the saved
     * preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names of the parents this activity can go up to, from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this,
                "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatchColor of -1 leaves the controls' background alone. The text colour is passed on,
     * where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(
            int swatchColor,
            int swatchTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = findViewById(
                    R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(
                        this.toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    /**
     * Dialog 2 copies the trackInfo fields into its views, hiding each heading, divider and text
     * whose value is empty. Dialog 3 is the progress dialog; preparing it starts the lookup for
     * trackInfoItem, which later replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is set and the view from onCreateDialog exists.
            if (showingTrackInfo &&
                    trackInfoView != null) {
                TextView tv =
                        trackInfoView.findViewById(
                                R.id.title_text);
                if (tv != null) {
                    String str = trackInfoTitle;
                    // An empty title shows the track_has_no_title text instead.
                    if (str == null ||
                            str.length() <= 0) {
                        str =
                                getString(R
                                        .string
                                        .track_has_no_title);
                    }
                    tv.setText(str);
                }
                View headingView =
                        trackInfoView.findViewById(
                                R.id.artist_heading);
                View lineView =
                        trackInfoView.findViewById(
                                R.id.artist_line);
                tv =
                        trackInfoView.findViewById(
                                R.id.artist_text);
                // Empty artist: heading, line and text are all hidden. The album, year, metadata
                // and description sections below follow the same rule.
                if (trackInfoArtist == null ||
                        trackInfoArtist.length() <=
                                0) {
                    if (headingView != null) {
                        headingView.setVisibility(
                                View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(
                                View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(
                                View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(
                                View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(
                                View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(
                                trackInfoArtist);
                        tv.setVisibility(
                                View.VISIBLE);
                    }
                }
                headingView =
                        trackInfoView.findViewById(
                                R.id.album_heading);
                lineView =
                        trackInfoView.findViewById(
                                R.id.album_line);
                tv =
                        trackInfoView.findViewById(
                                R.id.album_text);
                if (trackInfoAlbum == null ||
                        trackInfoAlbum.length() <=
                                0) {
                    if (headingView != null) {
                        headingView.setVisibility(
                                View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(
                                View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(
                                View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(
                                View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(
                                View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(
                                trackInfoAlbum);
                        tv.setVisibility(
                                View.VISIBLE);
                    }
                }
                headingView =
                        trackInfoView.findViewById(
                                R.id.year_heading);
                lineView =
                        trackInfoView.findViewById(
                                R.id.year_line);
                tv =
                        trackInfoView.findViewById(
                                R.id.year_text);
                if (trackInfoYear == null ||
                        trackInfoYear.length() <=
                                0) {
                    if (headingView != null) {
                        headingView.setVisibility(
                                View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(
                                View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(
                                View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(
                                View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(
                                View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(
                                trackInfoYear);
                        tv.setVisibility(
                                View.VISIBLE);
                    }
                }
                headingView =
                        trackInfoView.findViewById(
                                R.id.shoutcast_heading);
                lineView =
                        trackInfoView.findViewById(
                                R.id.shoutcast_line);
                tv =
                        trackInfoView.findViewById(
                                R.id.shoutcast_text);
                if (trackInfoShoutcast == null ||
                        trackInfoShoutcast.length() <=
                                0) {
                    if (headingView != null) {
                        headingView.setVisibility(
                                View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(
                                View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(
                                View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(
                                View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(
                                View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(
                                trackInfoShoutcast);
                        tv.setVisibility(
                                View.VISIBLE);
                    }
                }
                headingView =
                        trackInfoView.findViewById(
                                R.id.description_heading);
                lineView =
                        trackInfoView.findViewById(
                                R.id.description_line);
                tv =
                        trackInfoView.findViewById(
                                R.id.description_text);
                if (trackInfoDescription == null ||
                        trackInfoDescription.length() <=
                                0) {
                    if (headingView != null) {
                        headingView.setVisibility(
                                View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(
                                View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(
                                View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(
                                View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(
                                View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(
                                trackInfoDescription);
                        tv.setVisibility(
                                View.VISIBLE);
                        final ScrollView scrollView =
                                        trackInfoView.findViewById(
                                                R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out, when
                            // the content height is known.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {

                                            scrollView
                                                    .scrollTo(
                                                            0,
                                                            trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Kept in a final local because the callbacks below need it after trackInfoItem is
            // cleared.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams get server metadata from ShoutcastInfoTask instead of file tags.
                if (item.trackType.isLiveStream()) {
                    // A URL that failed last time is not queried again; the dialog then shows the
                    // item's title and description with no metadata section.
                    if (isNewHtml(
                            item.url)) {
                        this.trackInfoItem = item;
                        ShoutcastInfoTask.Listener shoutcastListener =
                                new ShoutcastInfoTask.Listener() {
                                    @Override
                                    public void onShoutcastInfo(
                                            DownloadResult result) {
                                        if (result == null ||
                                                result == DownloadResult.empty()) {
                                            // Remember the failing address so it is not queried again
                                            lastBadHtml =
                                                    item.url;
                                        }
                                        // Switches from the progress dialog to dialog 2 through
                                        // the handler, whether the lookup failed or not.
                                        showTrackInfo(item, result);
                                    }
                                };
                        ShoutcastInfoTask shoutcastTask =
                                new ShoutcastInfoTask(
                                        shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(
                                new String[]{
                                        item.url });
                        return;
                    }
                    showTrackInfo(
                            item,
                            DownloadResult
                                    .empty());
                    return;
                }
                this.trackInfoItem = item;
                // Shared by the asset and URL tag tasks. It clears the task and item at once and
                // posts the dialog switch through handler; an empty tag title falls back to the
                // item's title.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(
                            final String title,
                            final String album,
                            final String artist,
                            final String year) {
                        trackInfoTask =
                                null;
                        trackInfoItem =
                                null;
                        if (handler != null) {
                            handler.post(
                                    new
                                            Runnable() {
                                        @Override
                                        public void
                                        run() {

                                            Audio606376.this.removeDialog(
                                                    3);
                                            trackInfoTitle =
                                                    title != null && title.length() > 0 ?
                                                            title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            // Not a live stream, so there is no metadata section.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription =
                                                    item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            Audio606376.this.showDialog(2);
                                        }
                                    });
                        }
                    }
                };
                // Assets are read through a file descriptor; the playlist folder, when set, is the
                // asset subdirectory.
                if (item.isAsset()) {
                    AssetTagTask assetTask =
                            new AssetTagTask(
                                    listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String assetName =
                                item.url;
                        // Example: folder "tracks" and url "a.mp3" open the asset "tracks/a.mp3".
                        String folderName =
                                playlist.folder;
                        if (folderName != null &&
                                !"".equals(
                                        folderName)) {
                            assetName =
                                    folderName +
                                            "/" +
                                            item.url;
                        }
                        assetTask
                                .execute(new AssetFileDescriptor[]{getAssets()
                                        .openFd(
                                                assetName)});
                        return;
                    } catch (IOException e) {
                        // openFd failed: the lookup is dropped and only the progress dialog is
                        // removed, so no info dialog appears.
                        e.printStackTrace();
                        this.trackInfoTask =
                                null;
                        this.trackInfoItem =
                                null;
                        if (handler != null) {
                            handler.post(
                                    new
                                            Runnable() {
                                        @Override
                                        public void
                                        run() {

                                            Audio606376.this.removeDialog(
                                                    3);
                                        }
                                    });
                        }
                        return;
                    }
                }
                // Any other item is read from its URL.
                UrlTagTask urlTask =
                        new UrlTagTask(
                                listener);
                this.trackInfoTask = urlTask;
                String[] requestParams =
                        new String[
                                1];
                requestParams[0] = item.url;
                urlTask.execute(
                        requestParams);
                return;
            } else if (handler !=
                    null) {
                // No item to look up, so the progress dialog is simply removed.
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {

                                Audio606376.this.removeDialog(
                                        3);
                            }
                        });
            }
        }
    }

    /**
     * Carries out a set-sound request once external storage may be written. soundType is the
     * context-menu group (1 ringtone, 2 notification, 3 alarm) and becomes ringtone type 1, 2 or 4
     * for setRingtoneOrSound. Without the permission the request stays in the pending fields and
     * onRequestPermissionsResult finishes it.
     */
    private void prepareSetSound(
            int soundType, int itemIndex) {
        this.pendingRequestCode = soundType;
        this.pendingItemIndex = itemIndex;
        // Any value other than PERMISSION_GRANTED means storage write access is
        // still missing.
        if (ContextCompat
                .checkSelfPermission(this,
                        "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog comes first and the permission is
            // requested only if the user taps OK.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R
                                .string
                                .file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {

                                // The negative button drops the pending request. The positive
                                // button asks the system for the permission and
                                // keeps the pending values for the result callback.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode =
                                                -1;
                                        pendingItemIndex =
                                                -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio606376.this,
                                                        new String[]{
                                                                "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                        pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode =
                                                -1;
                                        pendingItemIndex =
                                                -1;
                                        return;
                                }
                            }
                        },
                        new
                                DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {

                                pendingRequestCode =
                                        -1;
                                pendingItemIndex =
                                        -1;
                            }
                        });
                return;
            }
            // The sound type doubles as the request code, so onRequestPermissionsResult knows
            // which kind of sound to set.
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]{
                                    "android.permission.WRITE_EXTERNAL_STORAGE" },
                            soundType);
            return;
        }
        // Group 3 becomes type 4, the value getSoundTypeName maps to the alarm sound.
        switch (soundType) {
            case 1:
                setRingtoneOrSound(itemIndex, 1);
                break;
            case 2:
                setRingtoneOrSound(itemIndex, 2);
                break;
            case 3:
                setRingtoneOrSound(itemIndex, 4);
                break;
            default:
                break;
        }
        // The request is done, so nothing stays pending.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * The same listener serves OK and Cancel, so it must switch on which button was pressed; the
     * cancel listener covers the dialog being dismissed without a button.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onYesListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(
                this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onYesListener)
                .setNegativeButton(android.R.string.cancel, onYesListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Asks the user to grant write-settings access before a sound is set. OK opens the system
     * screen for this package with request code 50; onActivityResult then checks the grant and
     * resumes through prepareSetSound, which may still ask for storage access.
     */
    private void requestWriteSettings(
            int soundType, int itemIndex) {
        this.pendingRequestCode = soundType;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(
                getString(R.string
                        .write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode =
                                        -1;
                                pendingItemIndex =
                                        -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri
                                        .parse(
                                                "package:com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin"));
                                // The pending fields stay set for onActivityResult.
                                startActivityForResult(
                                        intent,
                                        50);
                                return;
                            default:
                                pendingRequestCode =
                                        -1;
                                pendingItemIndex =
                                        -1;
                                return;
                        }
                    }
                }, new
                        DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            DialogInterface dialog) {

                        pendingRequestCode =
                                -1;
                        pendingItemIndex =
                                -1;
                    }
                });
    }

    /**
     * Only request code 50, the write-settings screen, is handled here. That screen returns no
     * grant result, so canWriteSettings is asked again: with access the parked request is
     * replayed, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(
            int requestCode, int resultCode,
            Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode !=
                        -1 &&
                        this.pendingItemIndex !=
                                -1) {
                    prepareSetSound(
                            this.pendingRequestCode,
                            this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode,
                resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types used by prepareSetSound, mapped to ringtone types
     * 1, 2 and 4. An empty grantResults, as for an interrupted request, counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(
                            this.pendingItemIndex,
                            1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(
                            this.pendingItemIndex,
                            2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(
                            this.pendingItemIndex,
                            4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions,
                        grantResults);
                break;
        }
        // The pending request is cleared after every result, whatever its code.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * True for any non-null URL other than the last one that failed; null gives false.
     */
    private boolean isNewHtml(String uri) {
        boolean retval = false;
        if (uri != null &&
                !uri
                        .equals(this.lastBadHtml)) {
            retval = true;
        }
        return retval;
    }

    /**
     * False without a bound cache service or with a null or empty path; otherwise it checks
     * whether the file at the service's cache path exists.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null && filePath != null &&
                filePath.length() > 0 &&
                new File(audioCacheService.getCacheFilePath(filePath)).exists();
    }

    /**
     * Once both services are connected, runs the cache sync anew. It redraws the rows when it
     * changed something.
     */
    private void startCacheSync() {
        // Both bound flags and both service references are needed, since the task reads the
        // service's playlist and writes cache entries.
        if (!(this.serviceBound && this.cacheBound &&
                audioService != null && audioCacheService != null)) {
            return;
        }
        if (this.cacheSyncTask != null) {
            // cancel(false) does not interrupt the thread, but isCancelled turns true, so the old
            // pass stops at its next track and AsyncTask calls onCancelled instead of
            // onPostExecute.
            this.cacheSyncTask.cancel(false);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields directly through this reference.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast =
                            Toast.makeText(this,
                                    "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Name of a ringtone type for messages: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, including menu group 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int typeNameId;
        switch (soundType) {
            case 1:
                typeNameId =
                        R.string.ringtone;
                break;
            case 2:
                typeNameId =
                        R.string.notification_sound;
                break;
            case 4:
                typeNameId =
                        R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
        }
        return getString(typeNameId);
    }

    /**
     * Starts SetRingtoneService for one playlist item after checking, in order, that external
     * storage is mounted, a playlist exists, the index is valid, the item is not a live stream
     * and, for a ringtone, that the device has a phone. Each failed check shows a long toast and
     * stops.
     */
    private void setRingtoneOrSound(
            int itemIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and ends in the
                // error_could_not_get_selected_item toast.
                if (this.playlist
                        .isValidIndex(itemIndex)) {
                    item = this.playlist
                            .getItem(itemIndex);
                }
                String msg;
                if (item != null) {
                    if (item.trackType
                            .isLiveStream()) {
                        msg = getString(R
                                        .string
                                        .unable_to_set_live_stream,
                                getSoundTypeName(
                                        ringtoneType));
                        Toast
                                .makeText(
                                        this,
                                        msg,
                                        Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only type 1, the ringtone, needs telephony.
                    if (!isPhoneActive() &&
                            ringtoneType ==
                                    1) {
                        Toast
                                .makeText(
                                        this,
                                        R.string
                                                .unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // The service receives the item, the playlist folder it lives in and the
                    // ringtone type; its answer comes back as a broadcast to setRingtoneReceiver.
                    Intent ringtoneIntent =
                            new Intent(
                                    this,
                                    SetRingtoneService.class);
                    ringtoneIntent
                            .putExtra(
                                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.SetRingtoneService.AUDIO_ITEM",
                                    item);
                    ringtoneIntent
                            .putExtra(
                                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                    ringtoneIntent
                            .putExtra(
                                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                    startService(
                            ringtoneIntent);
                    return;
                }
                Toast
                        .makeText(
                                this,
                                R.string
                                        .error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                return;
            }
            Toast
                    .makeText(
                            this,
                            R.string
                                    .error_no_playlist,
                            Toast.LENGTH_LONG).show();
            return;
        }
        String msg =
                getString(R.string
                        .unable_to_set_no_external_storage,
                        getSoundTypeName(
                                ringtoneType));
        Toast
                .makeText(
                        this,
                        msg, Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Asks the playlist manager to read the playlist file, passing maxItemAge in milliseconds as
     * MAX_AGE_MILLISECS. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxItemAge) {
        Intent intent =
                new Intent(
                        "com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606376.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio606376_PlaylistManager.class);
        intent.putExtra(
                "com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.FILENAME",
                "Audio606376_playlist.json");
        intent.putExtra(
                "com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxItemAge);
        startService(intent);
    }

    /**
     * The time labels are found lazily and skipped when absent from the layout.
     */
    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView =
                    findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * statusText is stored before the view check, so the title survives recreation and the
     * no_track comparisons work even without the view.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(
                    this.statusText);
        }
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView =
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private ServiceConnection
            audioConnection =
            new ServiceConnection() {

                // Only the bound flag is cleared; the audioService reference stays.
                @Override
                public void onServiceDisconnected(
                        ComponentName name) {
                    serviceBound = false;
                }

                @Override
                public void onServiceConnected(
                        ComponentName name,
                        IBinder service) {
                    // Same CacheBinder cast as for the cache service.
                    audioService =
                            (AudioService) ((CacheBinder) service).serviceRef.get();
                    serviceBound = true;
                    // Controls follow the service's state at once, including blinking when this
                    // list is paused.
                    updateControls();
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService
                                    .getState() ==
                                    AudioService.AUDIO_STREAM_STATES
                                            .Paused) {
                        startBlinking();
                    }
                    // Reconciles the two lists. If the service already holds a non-empty list that
                    // isSameAs this one, the activity adopts the service's object so both share
                    // one current index and order; a different list is left playing untouched. A
                    // service with no list, or an empty one, receives this activity's list.
                    if (playlist != null &&
                            audioService != null) {
                        Playlist servicePlaylist =
                                audioService
                                        .getPlaylist();
                        if (servicePlaylist !=
                                null &&
                                servicePlaylist
                                        .size() != 0) {
                            if (playlist
                                    .isSameAs(
                                            servicePlaylist)) {
                                // From here on playlist and the service's list are the same
                                // object, so changes to one show in the other.
                                playlist =
                                        servicePlaylist;
                                audioService.retryCount =
                                        0;
                                audioService.setShouldResume(false);
                                AudioListAdapter adapter = (AudioListAdapter) recyclerView
                                        .getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(
                                            servicePlaylist);
                                }
                            }
                        } else {
                            audioService
                                    .setPlaylist(playlist);
                            audioService.retryCount =
                                    0;
                            audioService.setShouldResume(false);
                        }
                        // As in refreshList, a track starts only on a stopped service or one
                        // paused on another list, and both start requests are consumed.
                        boolean canStart = audioService.isStopped() || (audioService.isPaused()
                                && !playlist.isSameAs(audioService.getPlaylist()));
                        if (autoPlayTrack >= 0) {
                            if (canStart) {
                                playTrack(
                                        autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            startAtFirstTrack = false;
                        } else if (startAtFirstTrack) {
                            if (canStart) {
                                playTrack(0);
                            }
                            startAtFirstTrack = false;
                        }
                    }
                    // Indicators are redrawn after each connection.
                    updateModeIndicators();
                    // If the cache service is bound already this starts the sync; otherwise
                    // cacheConnection does when it connects.
                    startCacheSync();
                }
            };

    /**
     * Gives the audio service a newly loaded or expanded list while keeping it on the track it is
     * playing. Callers have already assigned the new list to playlist, so the isEqualTo test
     * compares the service's list with the new one. If the service holds a list that is not
     * isSameAs the new one, nothing changes.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // An equal list needs no index carry-over; only the player state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is reused when it still points at the item being
                    // played; otherwise the playing item is searched in the new list, first as an
                    // item and then by URL. Example: the service plays item X, its list's index is
                    // -1, and X is at position 6 of the new list, so index becomes 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or past the end of the new list, leaves its current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service had a list, equal or not, so the new list carries
                // the service's playing state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list, which then gets this one.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Makes position the current track and asks the service to play it. The item is taken from the
     * adapter; without an item or without a service only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView
                .getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter
                    .getItem(position);
        }
        if (audioItem != null &&
                audioService != null) {
            // The service is switched to this list first, so TRACK_INDEX is read against it.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setShouldResume(false);
            Intent intent =
                    new Intent(
                            audioService
                                    .getPlayAction(),
                            null, this,
                            audioService.getClass());
            // TRACK_INDEX carries the same position just made current.
            intent.putExtra(
                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TRACK_INDEX",
                    position);
            // A started service is not destroyed when the activity unbinds in onStop.
            startService(intent);
            // The title view is looked up again on the next setTrackTitle.
            this.trackTitleView = null;
            // The bind branch runs only while a service reference remains but the binding is gone,
            // as after a disconnect; onServiceConnected then updates the controls.
            if (!serviceBound) {
                this.serviceBinding = true;
                bindService(intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {

        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the share text for a track. With a title it is the title, followed by album, artist
     * and year in parentheses when any is present, joined by ", ". Example: title "Song", no
     * album, artist "Band", year "1999" gives "Song (Band, 1999)". Shareable items add their URL
     * after a space; a track without title uses its URL alone. The text goes into the listening_to
     * string.
     */
    private String getListeningText(
            AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null &&
                    name.length() > 0) {
                String album =
                        audioItem.album;
                String artist =
                        audioItem.artist;
                String year =
                        audioItem.year;
                boolean haveAlbum =
                        (album != null &&
                                album.length() >
                                        0);
                boolean haveArtist =
                        (artist != null &&
                                artist.length() >
                                        0);
                boolean haveYear =
                        (year != null &&
                                year.length() >
                                        0);
                if (haveAlbum ||
                        haveArtist ||
                        haveYear) {
                    text = name + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " +
                                    artist;
                        }
                        if (haveYear) {
                            text += ", " +
                                    year;
                        }
                    } else if (haveArtist) {
                        text += artist;
                        if (haveYear) {
                            text += ", " +
                                    year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = name;
                }
                if (audioItem
                        .isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.url;
                }
            } else {
                // No title: the URL alone, or empty text if the URL is empty too.
                String url =
                        audioItem.url;
                if (url != null &&
                        url.length() > 0) {
                    text =
                            audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Fills the trackInfo fields for a live stream. A real result appends the current song after a
     * blank line and builds the metadata section: online or offline from a non-zero serverStatus,
     * then current and unique listeners, peak, maximum and bitrate, one per line. Artist, album
     * and year are always blanked, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastInfo;
        // empty() is compared by reference, so only that instance counts as no result.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator =
                    System.getProperty(
                            "line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", an empty line, then
            // "Tune"; an empty song title leaves "Radio".
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;
            // Each value goes through its own format string resource, so labels and wording come
            // from resources.
            shoutcastInfo =
                    getString(result.serverStatus !=
                            0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(
                                    R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners) +
                            lineSeparator +
                            getString(
                                    R.string.metadata_peak_listeners,
                                    result.peakListeners) +
                            lineSeparator +
                            getString(
                                    R.string.metadata_max_listeners,
                                    result.maxListeners) +
                            lineSeparator +
                            getString(
                                    R.string.metadata_bitrate,
                                    result.bitrate);
        } else {
            // No result: the dialog shows the item title alone and no metadata section.
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a stream lookup: forgets task and item at once, then, through the handler, removes
     * progress dialog 3, fills the fields and opens dialog 2 at the top.
     */
    private void showTrackInfo(
            final AudioItem item,
            final DownloadResult result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position and its group id the
     * action: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     * onContextItemSelected reads both back. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
                            int position) {
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item =
                    playlist.getItem(position);
            // The info entry needs an item; without one a generic header is used.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }
            // Ringtones are offered only where isPhoneActive holds.
            if (this.showRingtoneMenu &&
                    isPhoneActive()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context-menu choices by group id, taking the playlist index from the item id.
     * Groups 1 to 6 come from onCreateTrackContextMenu, the GROUP_ constants from
     * AudioListAdapter. Every listed group returns true even when nothing could be done; unknown
     * groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(
            MenuItem item) {
        boolean reloadList = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.showRingtoneMenu) {
                        // Write-settings access is needed first; without it requestWriteSettings
                        // keeps the request and resumes it after the settings screen.
                        if (canWriteSettings()) {
                            prepareSetSound(1,
                                    index);
                            break;
                        }
                        requestWriteSettings(1,
                                index);
                        break;
                    }
                    break;
                case 2:
                    if (this.showNotificationMenu) {
                        if (canWriteSettings()) {
                            prepareSetSound(2,
                                    index);
                            break;
                        }
                        requestWriteSettings(2,
                                index);
                        break;
                    }
                    break;
                case 3:
                    if (this.showAlarmMenu) {
                        if (canWriteSettings()) {
                            prepareSetSound(3,
                                    index);
                            break;
                        }
                        requestWriteSettings(3,
                                index);
                        break;
                    }
                    break;
                case 4:
                    if (this.showShareMenu) {
                        Intent intent = null;
                        String message;
                        if (this.playlist !=
                                null) {
                            AudioItem selectedItem =
                                    this.playlist
                                            .getItem(index);
                            if (selectedItem !=
                                    null) {
                                // getListeningText wraps the text in listening_to; the app-name
                                // fallback is used only if that still comes out empty.
                                message =
                                        getListeningText(selectedItem);
                                if (message.length() ==
                                        0) {
                                    message =
                                            getString(R
                                                            .string
                                                            .listening_to,
                                                    AppInfo
                                                            .getAppName(
                                                                    this,
                                                                    this.defaultColor));
                                }
                                // Sent as an ACTION_SEND plain-text intent.
                                intent =
                                        new Intent(
                                                "android.intent.action.SEND");
                                intent.setType(
                                        "text/plain");
                                intent.putExtra(
                                        "android.intent.extra.TEXT",
                                        message);
                            } else {
                                Toast
                                        .makeText(
                                                this,
                                                R.string
                                                        .error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast
                                    .makeText(
                                            this,
                                            R.string
                                                    .error_no_playlist,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(
                                    intent);
                            break;
                        }
                    }
                    break;
                case 6:
                    // Showing dialog 3 makes onPrepareDialog start the lookup for trackInfoItem.
                    if (this.playlist != null) {
                        AudioItem selectedItem =
                                this.playlist
                                        .getItem(index);
                        if (selectedItem != null) {
                            this.trackInfoItem =
                                    selectedItem;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                // Play and stream rows both start the track through playTrack.
                case AudioListAdapter.GROUP_PLAY:
                case AudioListAdapter.GROUP_STREAM:
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case AudioListAdapter.GROUP_PAUSE:
                    if (audioService != null &&
                            this.playlist !=
                                    null) {
                        // Pause and stop act only on the track the service is on in this
                        // list. For any other row nothing is sent.
                        if (this.playlist
                                .isSameAs(
                                        audioService
                                                .getPlaylist()) &&
                                this.playlist
                                        .isCurrentIndex(index)) {
                            audioService.retryCount =
                                    0;
                            audioService.setShouldResume(false);
                            Intent pauseIntent =
                                    new Intent(
                                            audioService
                                                    .getPauseAction(),
                                            null, this,
                                            audioService.getClass());
                            startService(
                                    pauseIntent);
                            break;
                        }
                    }
                    break;
                case AudioListAdapter.GROUP_STOP:
                    if (audioService != null &&
                            this.playlist !=
                                    null) {
                        if (this.playlist
                                .isSameAs(
                                        audioService
                                                .getPlaylist()) &&
                                this.playlist
                                        .isCurrentIndex(index)) {
                            audioService.retryCount =
                                    0;
                            audioService.setShouldResume(false);
                            Intent stopIntent =
                                    new Intent(
                                            audioService
                                                    .getStopAction(),
                                            null, this,
                                            audioService.getClass());
                            startService(
                                    stopIntent);
                            break;
                        }
                    }
                    break;
                case AudioListAdapter.GROUP_RESTART:
                    if (audioService != null &&
                            this.playlist !=
                                    null) {
                        // True when the row is the service's current track in this list.
                        boolean currentTrack =
                                this.playlist
                                        .isSameAs(
                                                audioService
                                                        .getPlaylist()) &&
                                        this.playlist
                                                .isCurrentIndex(index);
                        // The current track is sought back to 0 in the service and its stored
                        // cache position reset; for any other row only the stored position is
                        // reset, which needs the cache service. Rows redraw when something was
                        // reset.
                        if (currentTrack) {
                            audioService.retryCount =
                                    0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService !=
                                    null) {
                                audioCacheService
                                        .setPlaybackPosition(
                                                this.playlist
                                                        .getTrackUri(
                                                                index),
                                                0);
                            }
                            reloadList = true;
                        } else if (
                                audioCacheService !=
                                        null) {
                            audioCacheService
                                    .setPlaybackPosition(
                                            this.playlist
                                                    .getTrackUri(
                                                            index),
                                            0);
                            reloadList =
                                    true;
                        }
                        if (reloadList) {
                            RecyclerView.Adapter adapter =
                                    this.recyclerView
                                            .getAdapter();
                            if (adapter !=
                                    null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case AudioListAdapter.GROUP_DELETE:
                    if (this.playlist != null) {
                        AudioItem cacheItem =
                                this.playlist
                                        .getItem(index);
                        if (cacheItem != null) {
                            // Without a bound cache service the delete goes through an
                            // AudioCacheService intent keyed by the item's URL.
                            if (audioCacheService ==
                                    null) {
                                Intent deleteIntent =
                                        new Intent(
                                                "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                deleteIntent
                                        .putExtra(
                                                "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI",
                                                cacheItem.url);
                                startService(deleteIntent);
                            } else {
                                audioCacheService
                                        .deleteItem(cacheItem.url);
                                break;
                            }
                        }
                    }
                    break;
                // Downloads a non-live, downloadable track and hands along a PendingIntent to
                // AudioService's PLAY action as the autoplay intent.
                case AudioListAdapter.GROUP_DOWNLOAD_PLAY:
                    if (this.playlist != null) {
                        AudioItem streamItem =
                                this.playlist
                                        .getItem(index);
                        if (streamItem != null &&
                                streamItem
                                        .isDownloadable()) {
                            if (!streamItem.trackType
                                    .isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next, so two downloads with equal intents do not
                                // share one PendingIntent.
                                int autoPlayRequestCode =
                                        RequestCodes
                                                .next();
                                Playlist autoPlayPlaylist =
                                        this.playlist;
                                String autoPlayTitle =
                                        streamItem.title;
                                Intent autoPlayIntent =
                                        new Intent(
                                                "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class);
                                autoPlayIntent
                                        .putExtra(
                                                "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TRACK_INDEX",
                                                index);
                                // PLAYER_TYPE 0, the same value onClick and onStart send.
                                autoPlayIntent
                                        .putExtra(
                                                "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.PLAYER_TYPE",
                                                0);
                                if (autoPlayPlaylist !=
                                        null) {
                                    autoPlayIntent
                                            .putExtra(
                                                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.PLAYLIST_ID",
                                                    autoPlayPlaylist.id);
                                }
                                // The playlist id, the manager prefix, the title and a
                                // PendingIntent for the manager's load intent on the playlist file
                                // go with the play intent.
                                autoPlayIntent
                                        .putExtra(
                                                "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio606376_PlaylistManager.getPrefix());
                                if (!(autoPlayTitle ==
                                        null ||
                                        autoPlayTitle
                                                .isEmpty())) {
                                    autoPlayIntent
                                            .putExtra(
                                                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TITLE",
                                                    autoPlayTitle);
                                }
                                Intent loadIntent =
                                        Audio606376_PlaylistManager.createLoadIntent(
                                                this,
                                                "Audio606376_playlist.json");
                                autoPlayIntent
                                        .putExtra(
                                                "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent
                                                        .getService(
                                                                this,
                                                                RequestCodes
                                                                        .next(),
                                                                loadIntent,
                                                                0));
                                PendingIntent pendingIntent =
                                        PendingIntent
                                                .getService(
                                                        this,
                                                        autoPlayRequestCode,
                                                        autoPlayIntent,
                                                        0);
                                // A null PendingIntent ends in the
                                // error_unable_to_start_audio_service toast.
                                if (pendingIntent !=
                                        null) {
                                    // Bound cache service: startDownload with the PendingIntent;
                                    // otherwise a DOWNLOAD intent with AUTOPLAY true and the
                                    // PendingIntent as AUTOPLAY_INTENT.
                                    if (audioCacheService !=
                                            null) {
                                        audioCacheService
                                                .startDownload(
                                                        streamItem.url,
                                                        false,
                                                        true,
                                                        pendingIntent);
                                    } else {
                                        Intent startDownloadIntent =
                                                new Intent(
                                                        "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        startDownloadIntent
                                                .putExtra(
                                                        "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI",
                                                        streamItem.url);
                                        startDownloadIntent
                                                .putExtra(
                                                        "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUTOPLAY",
                                                        true);
                                        startDownloadIntent
                                                .putExtra(
                                                        "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUTOPLAY_INTENT",
                                                        pendingIntent);
                                        startService(
                                                startDownloadIntent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                    break;
                                }
                                Toast
                                        .makeText(
                                                this,
                                                R.string
                                                        .error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG)
                                        .show();
                                break;
                            }
                        }
                    }
                    break;
                // Download only, with AUTOPLAY false through an intent or download on the bound
                // service. Live streams and non-downloadable items are skipped.
                case AudioListAdapter.GROUP_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem streamItem =
                                this.playlist
                                        .getItem(index);
                        if (streamItem != null &&
                                streamItem
                                        .isDownloadable()) {
                            if (!streamItem.trackType
                                    .isLiveStream()) {
                                if (audioCacheService ==
                                        null) {
                                    Intent downloadIntent =
                                            new Intent(
                                                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent
                                            .putExtra(
                                                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI",
                                                    streamItem.url);
                                    downloadIntent
                                            .putExtra(
                                                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUTOPLAY",
                                                    false);
                                    startService(downloadIntent);
                                    break;
                                }
                                audioCacheService
                                        .download(streamItem.url);
                                break;
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case AudioListAdapter.GROUP_CANCEL_DOWNLOAD:
                    if (this.playlist != null &&
                            audioCacheService !=
                                    null) {
                        AudioItem streamItem =
                                this.playlist
                                        .getItem(index);
                        if (streamItem != null) {
                            audioCacheService
                                    .cancelDownload(streamItem.url);
                            break;
                        }
                    }
                    break;
                default:
                    return super
                            .onContextItemSelected(
                                    item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the lookup item, the failed URL, the dialog flag and texts, the spinner and refresh
     * flags and the title, so onCreate can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable(
                    GETTING_TRACK_INFO,
                    this.trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML,
                this.lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO,
                this.showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is shown; otherwise
        // none is saved and onCreate reads 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View v =
                        this.trackInfoView.findViewById(
                                R.id.scrollview);
                if (v != null) {
                    this.trackInfoScrollY =
                            v.getScrollY();
                    outState.putInt(
                            TRACK_INFO_SCROLL_Y,
                            this.trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE,
                this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM,
                this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST,
                this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR,
                this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST,
                this.trackInfoShoutcast);
        outState
                .putString(
                        TRACK_INFO_DESCRIPTION,
                        this.trackInfoDescription);
        outState.putBoolean(
                START_PROGRESS_WHEN_READY,
                this.startProgressWhenReady);
        outState.putBoolean(
                NEED_REFRESH_ACTION,
                this.needRefreshAction);
        outState.putBoolean(
                "PlaylistIsExpandable",
                this.playlistExpandable);
        outState.putString(STATUS_TEXT,
                this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to write the current list to the playlist file. The list travels
     * through the static setLoadedPlaylist, so it is set before the service starts; the manager
     * answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606376.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio606376_PlaylistManager.class);
        intent.putExtra(
                "com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.FILENAME",
                "Audio606376_playlist.json");
        Audio606376_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Coming back from stopped refreshes the ads and, for expandable lists, the list: an EXPANDED
     * status starts a fresh expansion, a SAVED one a load accepting items up to 86400000 ms old.
     * Other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio606376_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * True only when the external storage state is "mounted", the value of
     * Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        boolean retval = false;
        if ("mounted".equals(
                Environment.getExternalStorageState())) {
            retval = true;
        }
        return retval;
    }

    /**
     * Binds the audio and cache services, registers the four local receivers and refreshes the
     * controls. Each step is skipped when already done, so onStart after onStop redoes them and a
     * repeated onStart does not double them.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType =
                PodcastPreferences.getPlayerType(this);
        // serviceBinding covers the gap before onServiceConnected, so a second onStart does not
        // bind twice.
        if (!(this.serviceBound || this.serviceBinding)) {
            Intent audioIntent;
            this.serviceBinding = true;
            // The START action and PLAYER_TYPE 0 ride on the bind intent; BIND_AUTO_CREATE creates
            // the service if needed.
            audioIntent =
                    new Intent(
                            "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            audioIntent.putExtra(
                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.PLAYER_TYPE",
                    0);
            bindService(audioIntent,
                    this.audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the activity is started; its receiver redraws the rows.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class),
                    this.cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.LOADED");
            filter.addAction(
                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction(
                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.DELETED");
            // The audio service's STATE_CHANGED is included so playback changes resync the cache
            // statuses.
            filter.addAction(
                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.STATE_CHANGED");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver =
                    new Audio606376.AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }
        // Service state, now-playing text, position, track and error broadcasts for the controls.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver =
                    new Audio606376.AudioServiceReceiver();
            if (this.audioServiceReceiver !=
                    null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.SetRingtoneService.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver =
                    new Audio606376.SetRingtoneReceiver();
            if (this.setRingtoneReceiver !=
                    null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        // Answers from the playlist manager to load, expand and save requests.
        if (this.playlistManagerReceiver ==
                null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.example.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606376.PlaylistManager.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver =
                    new Audio606376.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver !=
                    null) {
                this.localBroadcastManager
                        .registerReceiver(
                                this.playlistManagerReceiver,
                                filter);
            }
        }
        // Usually runs before the service is connected, so the controls start in their reset
        // state; onServiceConnected updates them again.
        updateControls();
    }

    /**
     * Saves an expandable list the manager has not saved yet, stops the sync, releases both
     * bindings and all receivers, and drops cached views so onStart and the setters find them
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable &&
                !Audio606376_PlaylistManager
                        .isSaved(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            // cancel(true) may interrupt the background pass; onPostExecute is then not called.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still pending is released too, so the next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The cache service reference is cleared here, so menu actions use intents until it is
        // bound again.
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver !=
                null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver !=
                null) {
            this.localBroadcastManager
                    .unregisterReceiver(
                            this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // Also drops a deferred spinner request.
        stopRefreshSpinner();
    }

    /**
     * Shows the repeat mode: OFF uses the plain icon in secondaryColor, ONE_TRACK the repeat-one
     * icon in primaryColor, ALL_TRACKS the plain icon ending in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tintColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = this.primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, redraws the indicator, stores it as
     * REPEAT_MODE, which getRepeatMode reads first, and toasts the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon in secondaryColor; SHUFFLE keeps the current icon and
     * tints it primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = this.secondaryColor;
                    break;
                case SHUFFLE:
                    tintColor = this.primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, redraws the indicator and
     * stores it as PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from this list's, so a
            // list whose order already matches is not shuffled again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Checks the radio items that match the modes getShuffleMode and getRepeatMode resolve; OFF,
     * or any mode not listed, selects repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleRadioItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleRadioItem != null) {
                    shuffleRadioItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatRadioItem = subMenu.findItem(id);
                if (repeatRadioItem != null) {
                    repeatRadioItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is kept in the toolbar (SHOW_AS_ACTION_ALWAYS) or removed. The refresh
     * item exists only when the list is expandable, and a spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the options menu. Cases that set retval are consumed here; everything else goes on
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        switch (item.getItemId()) {
            // The list scrolls to the current track; only without one does a toast say so.
            case R.id.goto_current_track:
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                retval = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            // The list position is saved first so refreshList, after the expansion, scrolls back
            // to the same rows.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                retval = true;
                break;
            // Stop goes to the service whatever list it plays.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                retval = true;
                break;
            // With a track in the service the text is its now-playing text plus the item's URL
            // when shareable; otherwise the current item of this list through getListeningText; as
            // a last resort the app name.
            case R.id.share:
                String message = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // An empty title or the no_track text is not shared.
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = getListeningText(this.playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(shareIntent);
                retval = true;
                break;
            default:
                break;
        }
        if (retval || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog, 3 the indeterminate progress shown
     * during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState reach its
                // children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or by cancel clears showingTrackInfo, so the dialog is not
                        // restored after recreation.
                        Audio606376.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio606376.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog(3) builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio606376.this.trackInfoTask != null) {
                            Audio606376.this.trackInfoTask.cancel(true);
                            Audio606376.this.trackInfoTask = null;
                            Audio606376.this.trackInfoItem = null;
                            Audio606376.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Acts only once the time label exists, and leaves the label visible.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the content ad into contentAdLayout again after the superclass handles the delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running lookup and drops the service reference; the bindings were already released
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this list to the service and starts its current index, or index 0 without
            // a playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise they only
                // move this list's current index and redraw the rows, without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast for
                // each.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries for every track of the activity's playlist.
     * Saved and downloaded flags are checked against the files on disk; with a connected service,
     * queued downloads start when preloading is on, and the playing, streaming, paused and stopped
     * statuses follow the track the service is on. It reports whether any entry changed so
     * onPostExecute can redraw the rows.
     */
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's fields from
         * the worker thread through it.
         */
        Audio606376 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist audioPlaylist = this.activity.playlist;
            boolean changed = false;
            if (audioPlaylist != null &&
                    this.activity.audioCacheService !=
                            null) {
                // The settings are read once per pass.
                boolean cachingEnabled = AudioCacheSettings.isCachingEnabled();
                boolean allowPreload =
                        AudioCacheSettings.isPreloadEnabled();
                if (this.activity
                        .audioService !=
                        null) {
                    // True when the service plays this activity's list; only then can a row match
                    // the service's current item.
                    boolean playingPlaylist =
                            this.activity
                                    .playlist
                                    .isSameAs(
                                            this.activity
                                                    .audioService
                                                    .getPlaylist());
                    AudioItem currentItem =
                            playingPlaylist ?
                                    this.activity
                                            .audioService
                                            .getCurrentItem() :
                                    AudioItem
                                            .empty();
                    int maxTracks =
                            this.activity
                                    .playlist
                                    .size();
                    changed = false;
                    // The loop stops at the next track once the task is cancelled.
                    for (int pos =
                         0;
                         pos <
                                 maxTracks &&
                                 !isCancelled();
                         pos++) {
                        AudioItem audioItem =
                                this.activity
                                        .playlist
                                        .getItem(pos);
                        if (audioItem !=
                                null) {
                            String mediaId =
                                    audioItem.url;
                            boolean trackMatch =
                                    audioItem
                                            .matches(currentItem);
                            CacheItem cacheItem;
                            boolean fileCached;
                            if (this.activity
                                    .audioCacheService
                                    .containsItem(
                                            mediaId)) {
                                cacheItem =
                                        this.activity
                                                .audioCacheService
                                                .getItem(
                                                        mediaId);
                                // Saved entries lose their flag when caching is off or the file is
                                // gone.
                                if (cacheItem.saved) {
                                    fileCached =
                                            cachingEnabled &&
                                                    this.activity.cachedFileExists(
                                                            cacheItem.filePath);
                                    if (!fileCached) {
                                        this.activity
                                                .audioCacheService
                                                .setItemFlag(
                                                        mediaId,
                                                        false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status ==
                                        CacheItem.Status.DOWNLOADED) {
                                    // A finished download is flagged saved if its file exists and
                                    // goes back to NONE otherwise; either way the rows need
                                    // redrawing.
                                    fileCached =
                                            cachingEnabled &&
                                                    this.activity.cachedFileExists(
                                                            cacheItem.filePath);
                                    if (fileCached) {
                                        this.activity
                                                .audioCacheService
                                                .setItemFlag(
                                                        mediaId,
                                                        true);
                                    } else {
                                        this.activity
                                                .audioCacheService
                                                .setItemStatus(
                                                        mediaId,
                                                        CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading when preloading is allowed,
                                // unless the track is a live stream or not downloadable.
                                if (allowPreload &&
                                        status ==
                                                CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.trackType
                                                    .isLiveStream()) {
                                        this.activity
                                                .audioCacheService
                                                .download(
                                                        audioItem.url);
                                    }
                                } else if (status ==
                                        CacheItem.Status.PLAYING ||
                                        status ==
                                                CacheItem.Status.STREAMING) {
                                    // A row still marked as playing or streaming is set to STOPPED
                                    // unless it is the service's current track in this list.
                                    if (!playingPlaylist ||
                                            !trackMatch) {
                                        this.activity
                                                .audioCacheService
                                                .setItemStatus(
                                                        mediaId,
                                                        CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. In any other state it is left as it is and
                            // the loop moves on without setting changed for it.
                            if (playingPlaylist &&
                                    trackMatch) {
                                CacheItem.Status cacheStatus;
                                if (this.activity
                                        .audioService
                                        .isPlaying()) {
                                    if (this.activity
                                            .audioService
                                            .isStreaming()) {
                                        cacheStatus =
                                                CacheItem.Status.STREAMING;
                                    } else {
                                        cacheStatus =
                                                CacheItem.Status.PLAYING;
                                    }
                                } else if (!this.activity
                                        .audioService
                                        .isPaused()) {
                                    continue;
                                } else {
                                    cacheStatus =
                                            CacheItem.Status.PAUSED;
                                }
                                this.activity
                                        .audioCacheService
                                        .setItemStatus(
                                                mediaId,
                                                cacheStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no statuses move and nothing is
                    // preloaded.
                    int numTracks =
                            this.activity
                                    .playlist
                                    .size();
                    changed = false;
                    for (int trackNum =
                         0;
                         trackNum <
                                 numTracks &&
                                 !isCancelled();
                         trackNum++) {
                        AudioItem audioItem =
                                this.activity
                                        .playlist
                                        .getItem(trackNum);
                        if (audioItem !=
                                null) {
                            String id =
                                    audioItem.url;
                            if (this.activity
                                    .audioCacheService
                                    .containsItem(
                                            id)) {
                                CacheItem cacheItem =
                                        this.activity
                                                .audioCacheService
                                                .getItem(
                                                        id);
                                if (cacheItem.saved) {
                                    if (!(cachingEnabled &&
                                            this.activity.cachedFileExists(
                                                    cacheItem.filePath))) {
                                        this.activity
                                                .audioCacheService
                                                .setItemFlag(
                                                        id,
                                                        false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status ==
                                        CacheItem.Status.DOWNLOADED) {
                                    boolean fileCached = cachingEnabled &&
                                            this.activity.cachedFileExists(cacheItem.filePath);
                                    if (fileCached) {
                                        this.activity
                                                .audioCacheService
                                                .setItemFlag(
                                                        id,
                                                        true);
                                    } else {
                                        this.activity
                                                .audioCacheService
                                                .setItemStatus(
                                                        id,
                                                        CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed for AsyncTask's Object-typed onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows redraw only when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;
            if (!isCancelled() &&
                    changed.booleanValue() &&
                    this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        this.activity
                                .recyclerView
                                .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
