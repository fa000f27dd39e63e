/*
 * Runs an audio list screen. The playlist is built straight from the track arrays or comes through
 * the Audio606382 playlist manager service, and is played through a bound AudioService. The
 * manager's results and the player's state arrive as local broadcasts, and two receivers turn them
 * into list and controls-bar updates. A track info lookup runs in a fixed order: the context menu
 * picks an item, showing the progress dialog starts a background task in onPrepareDialog, then a
 * nested callback fills the shared tag fields, removes the progress dialog and shows the info
 * dialog. The tag fields, the looked-up item and the shown flag are saved with the instance state,
 * so an open info dialog survives recreation.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The third audio list screen: shows the playlist of the Audio606382 track arrays, plays it
 * through AudioService and looks up a track's info through its StreamInfoCallback, TagInfoCallback,
 * TitleOnlyInfo and TrackInfoFailure callbacks.
 */
public class Audio606382 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    /** The manager's prefix; its actions, extras and broadcasts all start with it. */
    private static final String MANAGER = "com.exampleapp.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin";
    /**
     * File name given to the manager both for loading the saved playlist and for saving the
     * expanded one.
     */
    private static final String PLAYLIST_FILE = "Audio606382_playlist.json";
    /**
     * Asset folder of the bundled tracks: an asset item's url is opened as FOLDER + "/" + url, so
     * a url of x.mp3 opens Audio606382/playlist_1/x.mp3; the expander is given it too.
     */
    private static final String FOLDER = "Audio606382/playlist_1";
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog tell the two
     * dialogs apart by them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOOKING_UP = 3;
    /**
     * Context menu group of the track info entry; the entry's item id is the row position, which
     * onContextItemSelected reads back.
     */
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * URL of the last stream whose statistics hit a parse or download error, written by
     * StreamInfoCallback.onError and read by lookUpTrackInfo; volatile, so the latest write is
     * seen by the reading thread.
     */
    volatile String lastBadHtml;
    /**
     * Fields shown in the info dialog, filled by the lookup callbacks and read by updateTagFields;
     * onSaveInstanceState stores these six as one string array in this order.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String tagComment;
    String tagFilePath;
    /**
     * True while the info dialog should be open; after recreation it makes onCreate rebuild the
     * info view, and OK or cancel clears it.
     */
    boolean showingTrackInfo;

    /**
     * Bound to the thread that creates the screen; the lookup posts its TitleOnlyInfo and
     * TrackInfoFailure runnables through it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * Set while bound and null otherwise, so each use below checks it for null first.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Null until the menu exists, which is why setRefreshing keeps the state in refreshing for
     * onCreateOptionsMenu to apply later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshing;
    /**
     * The running lookup, or null; onPrepareDialog starts a lookup only while this is null, and
     * dismissTrackInfoLookup cancels and clears it.
     */
    private TrackInfoTask trackInfoTask;
    private AudioItem trackInfoItem;
    /**
     * Inflated once and reused by every info dialog.
     */
    private View trackInfoView;
    private SeekBar seekBar;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to CacheBinder and the service taken from its reference.
            audioService = (AudioService) ((CacheBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls may have been drawn before the service connected, so they are redrawn
            // from its state.
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onStop clears the same two fields when the screen unbinds itself.
            audioService = null;
            serviceBound = false;
        }
    };

    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded and expanded both mean the manager now holds the list; the spinner stops
            // either way, even when no list is there.
            if ((MANAGER + ".Audio606382.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER + ".Audio606382.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                    .equals(action)) {
                Playlist loaded = Audio606382_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    showPlaylist(loaded);
                }
                setRefreshing(false);
            } else if ((MANAGER + ".Audio606382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                    .equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the arrays, which
                // later answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ((MANAGER + ".Audio606382.PlaylistManager.broadcast.ERROR").equals(action)) {
                // An error only stops the spinner; the list already shown stays.
                setRefreshing(false);
            }
        }
    };

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another list's playback are dropped, so the controls follow only
            // this screen's list.
            if (audioService == null || playlist == null
                    || !playlist.isSameAs(audioService.getPlaylist())) {
                return;
            }
            String action = intent.getAction();
            if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position updates touch only the seek bar and the elapsed time, not the whole
                // bar.
                showPosition(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                setText(R.id.track_title,
                        intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
            } else if (AudioService.BROADCAST_ERROR.equals(action)) {
                setText(R.id.track_title,
                        intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            } else {
                // The remaining registered action is the state change, which redraws the controls
                // bar and the rows.
                updateControls();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio606382_activity_title);
        // The controls bar is a stub inflated with the music controls layout; NO_ID lets the
        // inflated views keep their own ids, which the lookups below use.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        // The four buttons share onClick, which tells them apart by view id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // This screen plays its list in order, with no shuffle or repeat modes to show.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags by the user seek; progress set by showPosition arrives with fromUser
                // false and is not sent back to the service.
                if (fromUser && audioService != null) {
                    audioService.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Each action is the manager prefix, then .Audio606382.PlaylistManager.broadcast., then a
        // name, matching the strings managerReceiver compares.
        IntentFilter managerFilter = new IntentFilter();
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            managerFilter.addAction(MANAGER + ".Audio606382.PlaylistManager.broadcast." + broadcast);
        }
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(managerReceiver, managerFilter);
        IntentFilter audioFilter = new IntentFilter();
        for (String broadcast : new String[]{AudioService.BROADCAST_STATE_CHANGED,
                AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_ERROR}) {
            audioFilter.addAction(broadcast);
        }
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        // Restores the info fields; when the dialog was open, the info view is rebuilt so the
        // dialog brought back with the screen has content.
        if (savedInstanceState != null) {
            String[] fields = savedInstanceState.getStringArray("trackInfo");
            trackInfoTitle = fields[0];
            trackInfoArtist = fields[1];
            trackInfoAlbum = fields[2];
            trackInfoYear = fields[3];
            tagComment = fields[4];
            tagFilePath = fields[5];
            trackInfoItem = savedInstanceState.getParcelable("trackInfoItem");
            showingTrackInfo = savedInstanceState.getBoolean("showingTrackInfo");
            if (showingTrackInfo) {
                updateTagFields();
            }
        }
        // Three paths to a list: with no expandable tracks the arrays are built here with no
        // service; if the manager already holds a list and is still loading or expanding, that
        // list is shown and the manager's broadcast finishes the job; otherwise the manager loads
        // the saved file and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        if (!Playlist.hasExpandableTracks(this, R.array.Audio606382_track_types,
                R.array.Audio606382_track_files)) {
            showPlaylist(newExpander().addTracks(this, R.array.Audio606382_track_files,
                    R.array.Audio606382_track_titles, R.array.Audio606382_track_descriptions,
                    R.array.Audio606382_track_types).build());
        } else if (Audio606382_PlaylistManager.getCurrentPlaylist() != null
                && Audio606382_PlaylistManager.isLoadingOrExpanding(this)) {
            showPlaylist(Audio606382_PlaylistManager.getCurrentPlaylist());
        } else {
            startService(Audio606382_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The order must match the reads in onCreate: title, artist, album, year, comment, path.
        outState.putStringArray("trackInfo", new String[]{trackInfoTitle, trackInfoArtist,
                trackInfoAlbum, trackInfoYear, tagComment, tagFilePath});
        outState.putParcelable("trackInfoItem", trackInfoItem);
        outState.putBoolean("showingTrackInfo", showingTrackInfo);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding in onStart and unbinding in onStop holds the service reference only while the
        // screen is started; BIND_AUTO_CREATE creates the service when it isn't running.
        bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class),
                audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // onStart always binds, so the binding is released whether or not it has connected yet.
        unbindService(audioConnection);
        // Unbinding does not call onServiceDisconnected, so the fields are cleared here.
        serviceBound = false;
        audioService = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both receivers registered in onCreate are removed, and a running lookup is cancelled.
        localBroadcastManager.unregisterReceiver(managerReceiver);
        localBroadcastManager.unregisterReceiver(audioReceiver);
        dismissTrackInfoLookup();
        super.onDestroy();
    }

    /**
     * The screen's class name serves as both the playlist id and its owner, and the title and
     * asset folder come from this screen.
     */
    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = getClass().getName();
        expander.ownerClassName = getClass().getName();
        expander.folder = FOLDER;
        expander.title = getString(R.string.Audio606382_activity_title);
        return expander;
    }

    /** Rebuilds the list from the track arrays through the manager, which saves the result. */
    private void expandPlaylist() {
        // A playlist built from the expander alone, without the track arrays, is made current
        // before the expand starts.
        Audio606382_PlaylistManager.setCurrentPlaylist(newExpander().build());
        Intent intent = new Intent(MANAGER + ".Audio606382.PlaylistManager.action.EXPAND", null,
                this, Audio606382_PlaylistManager.class);
        // The extras give the manager the four track arrays by resource id, the file to save to
        // and the flag to save once expanded.
        intent.putExtra(MANAGER + ".PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio606382_track_files);
        intent.putExtra(MANAGER + ".PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio606382_track_titles);
        intent.putExtra(MANAGER + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio606382_track_descriptions);
        intent.putExtra(MANAGER + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio606382_track_types);
        intent.putExtra(MANAGER + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the manager broadcasts a loaded, expanded or error result.
        setRefreshing(true);
    }

    private void showPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // The adapter is created once; later lists replace its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio606382));
        } else {
            ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        updateControls();
    }

    @Override
    public void onTrackClick(int position) {
        // An out-of-range position, including the -1 that onClick passes when there is no list,
        // does nothing.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // The play intent carries the index, the playlist id, the manager prefix and the screen
        // title.
        playlist.setCurrentIndex(position);
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX,
                Audio606382_PlaylistManager.getPrefix());
        intent.putExtra(AudioService.EXTRA_TITLE, getString(R.string.Audio606382_activity_title));
        // When bound, the service gets this playlist directly and its retry count restarts at
        // zero.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        if (audioService == null) {
            return;
        }
        int id = view.getId();
        // Any view other than play, pause and prev maps to the next action.
        String action = id == R.id.play ? audioService.getPlayAction()
                : id == R.id.pause ? audioService.getPauseAction()
                : id == R.id.prev ? audioService.getPreviousAction()
                : audioService.getNextAction();
        // Play with no loaded track starts from the list instead, at the current index or 0 when
        // it is below 0; a current index of -1 plays row 0.
        if (id == R.id.play && !audioService.hasTrack()) {
            onTrackClick(playlist == null ? -1 : Math.max(playlist.getCurrentIndex(), 0));
            return;
        }
        startService(new Intent(action, null, this, AudioService.class));
    }

    /** Makes the controls bar and the rows follow the service. */
    private void updateControls() {
        // The bar reflects the service only when it plays this screen's list; another list's
        // playback shows as no track.
        boolean ours = audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        // Preparing counts as playing, so pause shows while a track is being prepared.
        boolean playing = ours && (audioService.isPlaying()
                || audioService.getState() == AudioService.AUDIO_STREAM_STATES.Preparing);
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        if (ours && audioService.hasTrack()) {
            setText(R.id.track_title, audioService.getNowPlayingText());
            int duration = audioService.getDuration();
            // A duration of 0 or less sets the max to 0 and disables seeking; -1 gives max 0,
            // disabled.
            seekBar.setMax(Math.max(duration, 0));
            seekBar.setEnabled(duration > 0);
            setText(R.id.time_total, TimeUtils.formatTime(duration));
            // A negative position is shown as 0.
            showPosition(Math.max(audioService.getPosition(), 0));
        } else {
            setText(R.id.track_title, getString(R.string.no_track));
            seekBar.setProgress(0);
            seekBar.setEnabled(false);
            setText(R.id.time_current, TimeUtils.formatTime(0));
            setText(R.id.time_total, TimeUtils.formatTime(0));
        }
        // Rows are redrawn after each state change.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void showPosition(int position) {
        seekBar.setProgress(position);
        setText(R.id.time_current, TimeUtils.formatTime(position));
    }

    private void setText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // Of the list's options this screen offers refreshing its expandable list.
        for (int id : new int[]{R.id.share, R.id.stop, R.id.goto_current_track,
                R.id.shuffle_mode, R.id.repeat_mode}) {
            menu.removeItem(id);
        }
        // The spinner state is reapplied, because a refresh may have started before the menu
        // existed.
        refreshMenuItem = menu.findItem(R.id.refresh);
        setRefreshing(refreshing);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh rebuilds from the arrays; every other item, Up included, goes to the base class.
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the spinner on the refresh item while the manager expands the list. */
    private void setRefreshing(boolean on) {
        // The flag is kept even with no menu item, so onCreateOptionsMenu can apply it later.
        refreshing = on;
        if (refreshMenuItem != null) {
            if (on) {
                MenuItemCompat.expandActionView(refreshMenuItem);
            } else {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The row's title heads the menu; a position with no item gets no entries.
        AudioItem item = playlist == null ? null : playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Entries of other groups, and positions no longer in the list, go to the base class.
        AudioItem item = playlist == null ? null : playlist.getItem(menuItem.getItemId());
        if (menuItem.getGroupId() != GROUP_TRACK_INFO || item == null) {
            return super.onContextItemSelected(menuItem);
        }
        lookUpTrackInfo(item);
        return true;
    }

    /**
     * Shows the progress dialog, whose preparation starts the lookup. A stream whose statistics
     * failed before is not asked again: it shows its title alone (TitleOnlyInfo).
     */
    private void lookUpTrackInfo(AudioItem item) {
        // Any earlier lookup is cancelled first, so at most one runs.
        dismissTrackInfoLookup();
        if (item.trackType.isLiveStream() && item.url.equals(lastBadHtml)) {
            new TitleOnlyInfo(this, item).run();
            return;
        }
        // The item must be stored before showDialog, because onPrepareDialog reads it to start the
        // lookup each time the dialog is shown.
        trackInfoItem = item;
        showDialog(DIALOG_LOOKING_UP);
    }

    /**
     * Looks up trackInfoItem: a live stream's statistics through StreamInfoCallback, a file's
     * tags through TagInfoCallback when it has some, TitleOnlyInfo when it has none and
     * TrackInfoFailure when it can't be read.
     */
    private void startLookup() {
        // Held in a final local because the callback runs later, when trackInfoItem may be cleared
        // or replaced.
        final AudioItem item = trackInfoItem;
        if (item.trackType.isLiveStream()) {
            // StreamInfoCallback reports failures through onError and results through
            // onDownloaded.
            ShoutcastInfoTask task = new ShoutcastInfoTask(new StreamInfoCallback(this, item));
            trackInfoTask = task;
            task.execute(item.url);
            return;
        }
        TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                // null means the file couldn't be read, and an empty info means it has no tags;
                // those two cases are posted, while tags are shown at once.
                if (trackInfo == null) {
                    handler.post(new TrackInfoFailure(Audio606382.this));
                } else if (trackInfo.isEmpty()) {
                    handler.post(new TitleOnlyInfo(Audio606382.this, item));
                } else {
                    new TagInfoCallback(Audio606382.this, item).onTrackInfo(trackInfo);
                }
            }
        };
        // Bundled tracks are read from an asset descriptor under FOLDER, which AssetTagTask
        // closes; the rest are read by URL.
        if (item.isAsset()) {
            try {
                AssetTagTask task = new AssetTagTask(callback);
                trackInfoTask = task;
                task.execute(getAssets().openFd(FOLDER + "/" + item.url));
            } catch (IOException e) {
                // An asset that won't open fails like an unreadable file; the failure is posted,
                // so it runs after startLookup returns.
                handler.post(new TrackInfoFailure(this));
            }
        } else {
            UrlTagTask task = new UrlTagTask(callback);
            trackInfoTask = task;
            task.execute(item.url);
        }
    }

    /** A stream's statistics (StreamInfoCallback): the current song under the title, the rest as the comment. */
    void onDownloadResult(AudioItem item, DownloadResult result) {
        // removeDialog drops the progress dialog, and dismissTrackInfoLookup clears the finished
        // task and item.
        removeDialog(DIALOG_LOOKING_UP);
        dismissTrackInfoLookup();
        trackInfoTitle = item.title;
        tagComment = "";
        // A null or empty result keeps the plain title and a blank comment.
        if (result != null && result != DownloadResult.empty()) {
            // The current song goes under the stream title after a blank line: a title Radio with
            // song X becomes Radio, an empty line, then X.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + "\n\n" + result.getSongTitle();
            }
            // One line each: online or offline (non-zero serverStatus is online), current and
            // unique listeners, peak, max and bitrate.
            tagComment = getString(result.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + "\n"
                    + getString(R.string.metadata_current_listeners, result.currentListeners,
                    result.uniqueListeners) + "\n"
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + "\n"
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + "\n"
                    + getString(R.string.metadata_bitrate, result.bitrate);
        }
        // A stream has no artist, album or year; the path row shows item.path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        tagFilePath = item.path;
        updateTagFields();
        showingTrackInfo = true;
        // The old info dialog is dropped before showDialog, so onCreateDialog builds a new one
        // around the refreshed view.
        prepareTagDialog();
        showDialog(DIALOG_TRACK_INFO);
    }

    void dismissTrackInfoLookup() {
        // cancel(true) asks the task to stop with interruption allowed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Clearing the item also stops onPrepareDialog from starting a lookup on a later show.
        trackInfoItem = null;
    }

    /** Fills the track info view from the tag fields, hiding the rows that are empty. */
    void updateTagFields() {
        // Inflated lazily with no parent; onCreateDialog detaches it from an earlier dialog before
        // reuse.
        if (trackInfoView == null) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle == null || trackInfoTitle.length() == 0
                        ? getString(R.string.track_has_no_title) : trackInfoTitle);
        showTag(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        showTag(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
        showTag(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
        showTag(tagComment, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        showTag(tagFilePath, R.id.description_heading, R.id.description_line,
                R.id.description_text);
    }

    private void showTag(String value, int headingId, int lineId, int textId) {
        // null and empty both hide the heading, the line and the text; an empty year hides all
        // three year views.
        int visibility = value == null || value.length() == 0 ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /** Drops the dialog of an earlier track, so the next one is built on the current fields. */
    void prepareTagDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every show of a dialog; a lookup starts only when one is pending and none runs,
        // so after recreation the restored item starts a fresh lookup, since no task survived.
        if (id == DIALOG_LOOKING_UP && trackInfoTask == null && trackInfoItem != null) {
            startLookup();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_LOOKING_UP) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            // Cancelling the progress dialog cancels the lookup and clears the item.
            progress.setOnCancelListener(dialog -> dismissTrackInfoLookup());
            return progress;
        }
        if (id == DIALOG_TRACK_INFO) {
            // A view can have only one parent, so the reused info view is taken out of an earlier
            // dialog before it is set on this one.
            if (trackInfoView.getParent() != null) {
                ((android.view.ViewGroup) trackInfoView.getParent()).removeView(trackInfoView);
            }
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // OK drops the dialog, and the cleared flag keeps onCreate from rebuilding
                        // it after recreation.
                        showingTrackInfo = false;
                        removeDialog(DIALOG_TRACK_INFO);
                    })
                    .setOnCancelListener(dialog -> showingTrackInfo = false)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Download callback for one item. An ERROR_PARSE or ERROR_DOWNLOAD status stores the URL in
     * lastBadHtml, and other status codes are ignored.
     */
    static final class StreamInfoCallback implements DownloadHelper.DownloadCallback {

        private final Audio606382 audio;
        private final AudioItem item;

        StreamInfoCallback(Audio606382 audio,
                AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onError(
                String url, int statusCode) {
            // The marked URL makes the next lookup of that stream skip the download and show its
            // title alone.
            switch (statusCode) {
            case DownloadHelper.ERROR_PARSE:
            case DownloadHelper.ERROR_DOWNLOAD:
                audio.lastBadHtml = url;
                break;
            }
        }

        @Override
        public final void onDownloaded(DownloadResult downloadResult) {
            // The screen fills the fields from the result and shows the info dialog.
            audio.onDownloadResult(item,
                    downloadResult);
        }
    }

    /**
     * Fills the info fields from a file's tags: the title and path from the item, artist, album
     * and year from the tags (blank when the info is null), and no comment; then shows the info
     * dialog.
     */
    static final class TagInfoCallback implements TrackInfoCallback {

        private final Audio606382 audio;
        private final AudioItem item;

        TagInfoCallback(Audio606382 audio,
                AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(DIALOG_LOOKING_UP);
            audio.dismissTrackInfoLookup();
            audio.trackInfoTitle = item.title;
            if (null != trackInfo) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            }
            else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.tagComment = "";
            audio.tagFilePath = item.path;
            audio.updateTagFields();
            audio.showingTrackInfo = true;
            audio.prepareTagDialog();
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the info dialog with only the item's title and path, blanking the other fields so
     * nothing from an earlier track remains; used for files with no tags and for streams that
     * failed before.
     */
    static final class TitleOnlyInfo implements Runnable {

        private final Audio606382 audio;
        private final AudioItem item;

        TitleOnlyInfo(Audio606382 audio,
                AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_LOOKING_UP);
            audio.dismissTrackInfoLookup();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.tagComment = "";
            audio.tagFilePath = item.path;
            audio.updateTagFields();
            audio.showingTrackInfo = true;
            audio.prepareTagDialog();
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Removes the progress dialog and shows a long toast saying the info couldn't be read; the
     * info fields and the info dialog are not touched.
     */
    static final class TrackInfoFailure implements Runnable {

        private final Audio606382 audio;

        TrackInfoFailure(Audio606382 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_LOOKING_UP);
            Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
