/*
 * Shows one bundled audio playlist in a RecyclerView under a player bar, and drives playback
 * through a bound AudioService and downloaded copies through a bound AudioCacheService. The list
 * is built straight from resource arrays, or, when its tracks need expanding, is loaded, expanded
 * and saved as JSON by the Audio606438_PlaylistManager service, whose answers come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers four receivers,
 * and onStop undoes all of it; each connection callback calls startCacheSync, which runs
 * CacheSyncTask only once both services are connected, to reconcile cache entries with files on
 * disk and with the player's state. Shuffle and repeat modes live in shared preferences and are
 * copied into both the activity's list and the service's list. Row context-menu actions dispatch
 * on the item's group id, and setting a ringtone first passes the write-settings and storage
 * permission steps before SetRingtoneService is started.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.Manifest;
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
import android.media.RingtoneManager;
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

/**
 * The activity is also the adapter's click and context-menu listener, so AudioListAdapter calls
 * back into onTrackClick and onCreateTrackContextMenu, while the View.OnClickListener part serves
 * the player bar buttons that onCreate wires to it.
 */
@SuppressWarnings( { "WeakerAccess", "SameParameterValue" } )
public class Audio606438 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener
{
    private static boolean firstRun = true;
    // Static, so one helper is shared by every instance of this activity; isParentReachable asks
    // it whether the "material" parent can be reached.
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    // Both are set in onCreate. playTrack, updatePlayerUI, onClick and the receivers call
    // recyclerView.getAdapter() without a null check, so they rely on onCreate having run first.
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    // -1 means not set yet; onCreate replaces it with AppInfo.getDefaultColor, and both share
    // paths pass it to AppInfo.getAppName for the fallback text.
    int themeColor = -1;

    // Player bar views are looked up lazily and cached here. onStop nulls trackTitleView and
    // seekBar, and playTrack nulls trackTitleView, so the next use looks them up again in the
    // current layout.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    // Non-null only after onCreateOptionsMenu kept the refresh item. While it is null,
    // showRefreshProgress can only record refreshInProgress, so the progress appears once the menu
    // is built.
    private MenuItem refreshMenuItem;

    // A single Toast reused by showToast, which sets new text on it before each show instead of
    // making a new one.
    private Toast toast = null;

    // True only on a fresh launch (no saved state) that did not come from a notification.
    // refreshAdapter or onServiceConnected, whichever first has both a list and a connected
    // service, may start track 0 and then clears it, so it acts at most once.
    private boolean startPlayback;
    // Set when a refresh began before the refresh item existed. It is saved across recreation
    // under START_PROGRESS_WHEN_ACTION_READY_STATE and turned into visible progress by
    // onCreateOptionsMenu.
    private boolean refreshInProgress;
    // Whether the options menu keeps its refresh item; onCreate sets it true when the resource
    // arrays hold expandable tracks.
    private boolean needRefreshAction;
    // The list this activity shows and edits. onServiceConnected can replace it with the list the
    // service returns, and the PlaylistManagerReceiver replaces it with each loaded or expanded
    // list.
    private Playlist playlist;

    // Created during construction on the main thread, so runnables posted to it run on the main
    // thread; showTrackInfo and the info-fetch failure paths post their dialog changes through it.
    private final Handler handler = new Handler();

    private AudioCacheController pendingCache;
    // The sync task in flight, if any. startCacheSync cancels it before starting another, and
    // onStop cancels it and drops the reference.
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    // Inflated by onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog fills it and
    // onSaveInstanceState reads its scroll offset.
    private View trackInfoView;
    // The info dialog's content and state. All of these go into the saved state and are read back
    // in onCreate, so a recreated activity can fill the dialog again; showingTrackInfo turns false
    // when the user closes the dialog with OK or cancels it.
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    // The item whose info is being fetched; the metadata menu action sets it before showing the
    // progress dialog. A non-null value is saved as a parcelable, and on restore it marks an info
    // dialog as coming back, which changes the load age chosen in onCreate.
    AudioItem pendingItem;
    // The running info fetch. Cancelling the progress dialog and onDestroy cancel it;
    // dismissTrackInfoLookup and showTrackInfo only drop the reference.
    TrackInfoTask infoTask;
    // URL of the live stream whose last statistics came back without a song title; hasNewHtml
    // refuses a new download for it. Saved and restored with the instance state.
    volatile String lastBadHtml;


    // Set in onCreate. onStart registers the receivers on it and onStop unregisters them, so it
    // has to exist before the first onStart.
    private LocalBroadcastManager localBroadcaster;
    // The last text passed to setTrackTitle, recorded even when the view was missing. Other code
    // compares it with R.string.no_track to decide whether to overwrite the title, and it is saved
    // across recreation.
    private String statusText;
    private boolean retained;
    // Whether the resource arrays hold tracks that need expanding. It picks the manager-driven
    // load, expand and save path over the in-place build in onCreate, and gates onRestart's reload
    // and onStop's save.
    private boolean playlistExpandable;
    private int displayRotation = -1;
    // Track index from the AUTO_PLAY_TRACK_EXTRA extra, -1 for none. refreshAdapter or
    // onServiceConnected uses it once and resets it to -1.
    private int autoPlayTrack = -1;

    // Carry a ringtone action (one of the three *_CATEGORY codes) and its row across the
    // permission dialogs and the system write-settings screen. -1 means nothing is pending; every
    // path that finishes or abandons the action resets both.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    // Toolbar swatch color from onToolbarSwatchReady, used as the player bar background.
    private int swatchColor;

    // Defaults until applyToolbarColors derives them from the toolbar. normalColor tints buttons,
    // labels and the indicators in their SHUFFLE, ONE_TRACK and ALL_TRACKS states; activeColor
    // tints the indicators in SEQUENTIAL and OFF.
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;


    //
    //	The ID numbers for various menus, command buttons and dialogs
    //
    static final int	TRACK_INFO_DIALOG = 2;
    static final int	GET_TRACK_INFO_DIALOG = 3;

    // Group ids of the items added by onCreateTrackContextMenu. The three ringtone ones double as
    // permission request codes, so onRequestPermissionsResult can tell which action to finish.
    private static final int	SET_RINGTONE_CATEGORY = 1;
    private static final int	SET_NOTIFICATION_SOUND_CATEGORY = 2;
    private static final int	SET_ALARM_SOUND_CATEGORY = 3;
    private static final int	SHARE_MENU_CATEGORY = 4;
    private static final int	METADATA_MENU_CATEGORY = 6;

    // Group ids the adapter uses for its own row menu items. onContextItemSelected handles them in
    // the same switch as the categories above, and duplicate case labels would not compile, so
    // every one of these differs from those.
    private static final int	PLAY_NOW_MENU_CATEGORY = AudioListAdapter.GROUP_PLAY;
    private static final int	STREAM_MENU_CATEGORY = AudioListAdapter.GROUP_STREAM;
    private static final int	PAUSE_MENU_CATEGORY = AudioListAdapter.GROUP_PAUSE;
    private static final int	STOP_MENU_CATEGORY = AudioListAdapter.GROUP_STOP;
    private static final int	RESTART_MENU_CATEGORY = AudioListAdapter.GROUP_RESTART;
    private static final int	DOWNLOAD_PLAY_MENU_CATEGORY = AudioListAdapter.GROUP_DOWNLOAD_PLAY;
    private static final int	DOWNLOAD_MENU_CATEGORY = AudioListAdapter.GROUP_DOWNLOAD;
    private static final int	CANCEL_DOWNLOAD_MENU_CATEGORY = AudioListAdapter.GROUP_CANCEL_DOWNLOAD;
    private static final int	DELETE_FROM_CACHE_MENU_CATEGORY = AudioListAdapter.GROUP_DELETE;


    // Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate.
    private static final String	STATUS_TEXT_STATE = "StatusText";

    private static final String	LAST_BAD_7_HTML_STATE = "LastBad7Html";
    private static final String	SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    private static final String	GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    private static final String	TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";

    private static final String	TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
    private static final String	TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
    private static final String	TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
    private static final String	TRACK_INFO_YEAR_STATE = "TrackInfoYear";
    private static final String	TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
    private static final String	TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";

    private static final String	START_PROGRESS_WHEN_ACTION_READY_STATE = "StartProgressWhenActionReady";
    private static final String	NEED_REFRESH_ACTION_READY_STATE = "NeedRefreshAction";
    private static final String	PLAYLIST_IS_EXPANDABLE_STATE = "PlaylistIsExpandable";
    // Intent extra naming a track index to start on launch.
    private static final String	AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

    // Set from the binder in onServiceConnected and cleared only in onDestroy. It keeps its value
    // after onStop unbinds, so callers test it for null rather than relying on serviceBound.
    private AudioService audioService;
    // True while the cache connection is up; onStop unbinds only when it is set, and then also
    // clears cacheService.
    private boolean cacheBound;
    // Each receiver is created and registered in onStart when null, and unregistered and nulled in
    // onStop, so each is registered once per start.
    private SetRingtoneReceiver ringtoneReceiver;

    // serviceBound follows the established connection; bindRequested is set as soon as bindService
    // is called, so onStart does not bind twice while a connection is still pending.
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private PlaylistManagerReceiver playlistReceiver;

    // Each flag gates both the context-menu item and the action it triggers.
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;

    // allowShare gates the row share item and its action; showShareAction keeps the toolbar share
    // item, shown as an action with its icon.
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private AudioServiceReceiver audioServiceReceiver;

    // Null while the cache service is unbound. Download and delete actions then send intents to
    // AudioCacheService instead; cancelling a download needs the bound service.
    private AudioCacheService cacheService;

    // False for a null URL or for the stream recorded in lastBadHtml. Example: once stream S
    // returned statistics without a title, lastBadHtml is S, and the next info request for S shows
    // the dialog at once with DownloadResult.empty() instead of downloading again.
    private boolean hasNewHtml( String uri )
    {
        return uri != null && !uri.equals( lastBadHtml );
    }

    // Builds the share text for one item and wraps it in R.string.listening_to. With a title, the
    // non-empty album, artist and year follow in parentheses in that order, and a shareable item
    // adds its URL after a space; without a title the URL alone is used, and a null item or one
    // with neither gives an empty argument.
    private String buildTrackDescription( AudioItem audioItem )
    {
        String title = "";

        if( audioItem != null )
        {
            String trackTitle = audioItem.title;
            String trackFilename = audioItem.url;

            if( trackTitle != null && trackTitle.length() > 0 )
            {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;

                boolean hasAlbum = ( trackAlbum != null && trackAlbum.length() > 0 );
                boolean hasArtist = ( trackArtist != null && trackArtist.length() > 0 );
                boolean hasYear = ( trackYear != null && trackYear.length() > 0 );

                String trackInfo = trackTitle;

                // Trace: title "Song", no album, artist "Ann", year "1999" gives "Song (Ann,
                // 1999)"; with only a year it is "Song (1999)", and with none of the three no
                // parentheses are added at all.
                if( hasAlbum || hasArtist || hasYear )
                {
                    trackInfo += " (";

                    if( hasAlbum )
                    {
                        trackInfo += trackAlbum;

                        if( hasArtist )
                        {
                            trackInfo += ", " + trackArtist;
                        }

                        if( hasYear )
                        {
                            trackInfo += ", " + trackYear;
                        }
                    }
                    else if( hasArtist )
                    {
                        trackInfo += trackArtist;

                        if( hasYear )
                        {
                            trackInfo += ", " + trackYear;
                        }
                    }
                    else if( hasYear )
                    {
                        trackInfo += trackYear;
                    }

                    trackInfo += ")";
                }

                if( audioItem.isShareable() )
                {
                    if( trackInfo.length() > 0 )
                    {
                        trackInfo += ' ';
                    }
                    trackInfo += audioItem.url;
                }

                title = trackInfo;
            }
            else if( trackFilename != null && trackFilename.length() > 0 )
            {
                title = audioItem.url;
            }
        }
        return( getString( R.string.listening_to, title ) );
    }

    // Ends in setAsRingtone for requestCode once WRITE_EXTERNAL_STORAGE is held. The pending
    // fields are stored first because the system's answer arrives later, in
    // onRequestPermissionsResult, keyed by the request code.
    private void requestStoragePermission( final int requestCode, final int trackIndex )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Not granted yet: when the system says a rationale should be shown, the reason is
        // explained first and the permission requested only on OK; otherwise it is requested right
        // away.
        if( PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
        {
            if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog(
                        getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                switch( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, the value passed in,
                                        // so the result maps back to the ringtone action.
                                        ActivityCompat.requestPermissions( Audio606438.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
        }
        else
        {
            // Permission already held: the action runs now and the pending state is cleared. Only
            // the three ringtone codes do anything; any other code only clears the state.
            switch( requestCode )
            {
                case SET_RINGTONE_CATEGORY:
                    setAsRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                case SET_NOTIFICATION_SOUND_CATEGORY:
                    setAsRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case SET_ALARM_SOUND_CATEGORY:
                    setAsRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks the playlist manager service to load the saved JSON list. maxAge goes out as
    // MAX_AGE_MILLISECS: onCreate and onRestart pass 86400000 (24 hours), and onCreate passes 0
    // when an info dialog was showing or being fetched. The answer arrives as PLAYLIST_LOADED, or
    // as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand instead.
    private void loadPlaylist( long maxAge )
    {
        Intent pmIntent = new Intent( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.action.LOAD", null, this, Audio606438_PlaylistManager.class );

        pmIntent.putExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.FILENAME", "Audio606438_playlist.json" );
        pmIntent.putExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );

        startService( pmIntent );
    }

    // Ends a stream-info fetch and shows its result. The fetch state is cleared at once, while the
    // dialog swap is posted to the handler so it runs on the main thread after the current work
    // finishes.
    private void showTrackInfo( final AudioItem audioItem, final DownloadResult result )
    {
        infoTask = null;
        pendingItem = null;

        if( handler != null )
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // A null result or the DownloadResult.empty() object keeps only the item's
                    // title and leaves the statistics text empty, so onPrepareDialog hides that
                    // section.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item "Radio One" with song title "Live Set" gives "Radio One",
                        // two line separators, then "Live Set"; an empty song title gives the item
                        // title alone.
                        trackInfoTitle = (result.getSongTitle().length() > 0
                                ? audioItem.title + lineSeparator + lineSeparator + result.getSongTitle()
                                : audioItem.title);
                        // Five lines: online when serverStatus is non-zero, else offline; then
                        // current and unique listeners, peak, maximum and bitrate, each through
                        // its own format string.
                        trackInfoShoutcast =
                                getString(result.serverStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate,
                                                result.bitrate);
                    }
                    // Artist, album and year are emptied so their sections stay hidden, and the
                    // scroll offset restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the view, and so a recreation
                    // while it is open brings the dialog back.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    // Tints the shuffle button from the mode: SHUFFLE uses normalColor, while SEQUENTIAL and any
    // other value reset the drawable and use activeColor. Does nothing when the layout has no
    // shuffle button.
    private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton shuffleIndicator = findViewById( R.id.indicator_shuffle );

        if( shuffleIndicator != null )
        {
            switch( shuffleMode )
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    // Applies a shuffle mode everywhere it is kept: the activity's list, the service's list, the
    // button, and the PLAYLIST_MODE preference that getShuffleMode reads first.
    private void setShuffleMode( final Playlist.ShuffleMode shuffleMode, final String toastMessage  )
    {
        Playlist currentPlaylist;

        if( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;

            // Turning shuffle on reorders the list at once; turning it off only changes the mode
            // field here.
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }
        if( audioService != null )
        {
            currentPlaylist = audioService.getPlaylist();
        }
        else
        {
            currentPlaylist = null;
        }
        if( currentPlaylist != null )
        {
            currentPlaylist.shuffleMode = shuffleMode;

            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                // The service's list is shuffled only when the activity has no list or
                // hasSameOrder reports a different order; otherwise the order the activity's list
                // just received is left alone.
                if( playlist == null || !currentPlaylist.hasSameOrder( playlist ) )
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon( shuffleMode );

        SharedPreferences sharedPrefs = getPrefs();
        if( sharedPrefs != null )
        {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if( prefsEditor != null )
            {
                prefsEditor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                // commit writes synchronously, so the mode is stored before the toast is shown.
                prefsEditor.commit();
            }
        }

        // The options-menu paths pass null and change the mode silently; the player bar button
        // passes a message.
        if( toastMessage != null && toastMessage.length() > 0 )
        {
            showToast( toastMessage );
        }
    }

    // Shows the repeat state: ONE_TRACK switches to the repeat-one drawable in normalColor,
    // ALL_TRACKS keeps the plain drawable in normalColor, and OFF and any other value use the
    // plain drawable in activeColor.
    private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
    {
        ImageView repeatIndicator = findViewById( R.id.indicator_repeat );

        if( repeatIndicator != null )
        {
            switch( repeatMode )
            {
                case OFF:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    repeatIndicator.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary  ) );
                    repeatIndicator.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    // Pushes the mode to the service and the activity's list, updates the button and stores it
    // under REPEAT_MODE, which getRepeatMode reads before any list or service value. A null or
    // empty toastText skips the toast.
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastText )
    {
        if( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }

        if( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon( repeatMode );

        SharedPreferences sharedPrefs = getPrefs();
        if( sharedPrefs != null )
        {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if( prefsEditor != null )
            {
                prefsEditor.putString( "REPEAT_MODE", repeatMode.name() );
                prefsEditor.commit();
            }
        }
        if( toastText != null && toastText.length() > 0 )
        {
            showToast( toastText );
        }
    }

    // The same listener serves OK and Cancel, so callers switch on the button id; dismissing with
    // back or a touch outside goes to cancelListener instead.
    private void showConfirmDialog( final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener )
    {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    // Shows pause instead of play only when playing is true and the service holds this activity's
    // list; if the service plays another list, play stays visible.
    private void updatePlayPauseButtons( final boolean playing )
    {
        final boolean isPlaying = playing && isCurrentPlaylist();

        if( playButton == null )
        {
            playButton = findViewById( R.id.play );
        }
        if( playButton != null )
        {
            if( isPlaying )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if( pauseButton == null )
        {
            pauseButton = findViewById( R.id.pause );
        }
        if( pauseButton != null )
        {
            if( isPlaying )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    // True only with a bound cache service, a non-empty name and a file at the path the service
    // maps the name to. CacheSyncTask calls it from its background thread too.
    private boolean cacheFileExists( String cacheFileName )
    {
        return cacheService != null && cacheFileName != null && cacheFileName.length() > 0 && new File( cacheService.getCacheFilePath( cacheFileName ) ).exists();
    }

    // Once both services are connected, runs the cache sync anew. It redraws the rows when it
    // changed something.
    private void startCacheSync()
    {
        // Both connection callbacks and the cache receiver call this; until both services are
        // connected it returns, so the first sync starts when the second connection arrives.
        if( !( serviceBound && cacheBound && audioService != null && cacheService != null ) )
        {
            return;
        }
        if( cacheTask != null )
        {
            // cancel(false) lets a running doInBackground see isCancelled and leave its loop at
            // the next row; a cancelled task skips onPostExecute, so only the new task redraws.
            cacheTask.cancel( false );
        }
        cacheTask = new CacheSyncTask();
        // doInBackground reads everything through activity, so it has to be set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // Hands a newly loaded or expanded list to the service while keeping the service's place in
    // it. If the service holds no list, the new one is handed over without any carry-over.
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        if( audioService != null && newPlaylist != null )
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if( currentPlaylist != null )
            {
                Playlist.checkState();

                // When the service's list differs from the activity's old one, the new list
                // replaces it only if isSameAs calls it the same list; a service playing some
                // other list keeps it and this returns.
                if( !currentPlaylist.isEqualTo( playlist ) )
                {
                    if( !currentPlaylist.isSameAs( newPlaylist ) )
                    {
                        return;
                    }

                    // The carried index is the service's own current index if its item there is
                    // still the track the service plays; otherwise the playing track is searched
                    // in the new list, first as an item and then by URL, and -1 when nothing
                    // plays.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if( trackIndex == -1 || !AudioItem.isSame( currentPlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if( currentTrack != null )
                        {
                            trackIndex = newPlaylist.indexOf( currentTrack );
                            if( trackIndex == -1 )
                            {
                                trackIndex = newPlaylist.indexOfUrl( currentTrack.url );
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // Example: the service's list is on index 3 and its item 3 is the playing
                    // track, so the new list gets index 3; had the index been -1 or pointed
                    // elsewhere, the track would be looked up in the new list, say found at 5, and
                    // 5 used. An invalid index leaves the new list as it is.
                    if( newPlaylist.isValidIndex( trackIndex ) )
                    {
                        newPlaylist.setCurrentIndex( trackIndex );
                    }
                }

                // The new list takes over the service's player state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached both when the service had no list and after the carry-over above. retryCount
            // restarts at 0 for the new list.
            audioService.setPlaylist( newPlaylist );
            audioService.retryCount = 0;
        }
    }

    // Null or empty text shows nothing.
    private void showToast( String text )
    {
        if( text != null && text.length() > 0 )
        {
            if( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if( toast != null )
            {
                toast.setText( text );
                toast.show();
            }
        }
    }

    // Shown when canWriteSettings is false. OK opens the system's write-settings screen for this
    // package with request code 50, and onActivityResult continues from there; Cancel or
    // dismissing drops the pending action.
    private void requestWriteSettingsPermission( final int requestCode, final int trackIndex )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    switch( which )
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            intent.setData( Uri.parse( "package:com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin" ) );
                            startActivityForResult( intent, 50 );
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            } );
    }

    // Derives normalColor and activeColor and tints every player-bar control. -1 means no color
    // was supplied: normalColor then comes from whether the toolbar theme is dark, or keeps its
    // current value when there is no toolbar theme. activeColor starts equal to normalColor and
    // becomes a secondary control color when the toolbar theme exists.
    private void applyToolbarColors( int toolbarSwatchColor )
    {
        if( toolbarSwatchColor == -1 )
        {
            int toolbar_theme_resid = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if( toolbar_theme_resid != 0 )
            {
                boolean toolbarThemeIsDark = ThemeUtils.isDarkTheme( this, toolbar_theme_resid );
                normalColor = ThemeUtils.getControlColor( toolbarThemeIsDark );
            }
        }
        else
        {
            normalColor = toolbarSwatchColor;
        }
        activeColor = normalColor;

        int theme_resid = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if( theme_resid != 0 )
        {
            boolean themeIsDark = ThemeUtils.isDarkTheme( this, theme_resid );

            activeColor = ThemeUtils.getSecondaryControlColor( themeIsDark, normalColor );
        }

        // Buttons and time labels take normalColor; the two mode indicators take activeColor until
        // updateShuffleIcon and updateRepeatIcon pick per mode.
        ImageView playButton = findViewById( R.id.play );
        if( playButton != null )
        {
            playButton.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView pauseButton = findViewById( R.id.pause );
        if( pauseButton != null )
        {
            pauseButton.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
        }

        TextView trackTitle = findViewById( R.id.track_title );
        if( trackTitle != null )
        {
            trackTitle.setTextColor( normalColor );
        }
        TextView timeCurrent = findViewById( R.id.time_current );
        if( timeCurrent != null )
        {
            timeCurrent.setTextColor( normalColor );
        }
        ImageView prevButton = findViewById( R.id.prev );
        if( prevButton != null )
        {
            prevButton.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView nextButton = findViewById( R.id.next );
        if( nextButton != null )
        {
            nextButton.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView shuffleIndicator = findViewById( R.id.indicator_shuffle );
        if( shuffleIndicator != null )
        {
            shuffleIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView repeatIndicator = findViewById( R.id.indicator_repeat );
        if( repeatIndicator != null )
        {
            repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        TextView trackDuration = findViewById( R.id.time_total );
        if( trackDuration != null )
        {
            trackDuration.setTextColor( normalColor );
        }
    }

    // Checks, in order, mounted external storage, a list, a valid row, a non-stream track and, for
    // ringtones only, telephony; each failure shows its own long toast. Passing all starts
    // SetRingtoneService with the item, the list's folder and the type.
    private void setAsRingtone( final int trackIndex, final int ringtoneType )
    {
        if( isExternalStorageMounted() )
        {
            Playlist currentPlaylist = playlist;

            if( currentPlaylist != null )
            {
                AudioItem audioItem = null;

                if( currentPlaylist.isValidIndex( trackIndex ) )
                {
                    audioItem = currentPlaylist.getItem( trackIndex );
                }

                if( audioItem != null )
                {
                    if( audioItem.trackType.isLiveStream() )
                    {
                        // getTypeLabel names the type in the message; only the three
                        // RingtoneManager types reach this method, and any other would throw
                        // there.
                        Toast toast = Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG );
                        toast.show();
                    }
                    else if( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast toast = Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG );
                        toast.show();
                    }
                    else
                    {
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.SetRingtoneService.AUDIO_ITEM", audioItem );
                        intent.putExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder );
                        intent.putExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    }
                }
                else
                {
                    Toast toast = Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG );
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG );
            toast.show();
        }
    }


    private void setCurrentTimeText( String timeText )
    {
        if( timeCurrentView == null )
        {
            timeCurrentView = findViewById( R.id.time_current );
        }

        if( timeCurrentView != null )
        {
            timeCurrentView.setText( timeText );
        }
    }

    private void setTotalTimeText( String timeText )
    {
        if( timeTotalView == null )
        {
            timeTotalView = findViewById( R.id.time_total );
        }

        if( timeTotalView != null )
        {
            timeTotalView.setText( timeText );
        }
    }

    // statusText is set even when the view can't be found, so the saved state and the no_track
    // comparisons follow what should be on screen.
    private void setTrackTitle( String title )
    {
        statusText = title;

        if( trackTitleView == null )
        {
            trackTitleView = findViewById( R.id.track_title );
        }

        if( trackTitleView != null )
        {
            trackTitleView.setText( title );
        }
    }

    // Starts trackIndex on the service. Nothing happens if the adapter has no item at that index
    // or the service isn't bound. Before the play intent goes out, the service gets this
    // activity's list and a fresh retryCount; the intent carries the index.
    private void playTrack( final int trackIndex )
    {
        // The activity's list moves to the row first, so the service receives the list already on
        // that index.
        if( playlist != null )
        {
            playlist.setCurrentIndex( trackIndex );
        }
        // The item is read from the adapter; a row the adapter doesn't have ends here with nothing
        // started.
        AudioListAdapter rcAdapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (rcAdapter != null ? (AudioItem) rcAdapter.getItem( trackIndex ) : null);

        if( audioItem != null )
        {
            if( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.retryCount = 0;
                audioService.setShouldResume( false );

                Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                playIntent.putExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TRACK_INDEX", trackIndex );

                startService(playIntent);

                // Forces the title view to be looked up again on the next setTrackTitle.
                trackTitleView = null;

                // When the connection is down, the same play intent is used to bind and
                // onServiceConnected refreshes the UI later; when it is up, the UI is refreshed
                // now.
                if( !serviceBound )
                {
                    bindRequested = true;
                    bindService( playIntent, audioConnection, Context.BIND_AUTO_CREATE );
                }
                else
                {
                    updatePlayerUI();
                }
            }
        }
    }

    private static String getEventName()
    {
        return "audio_event";
    }

    // Maps a RingtoneManager type to its label string; any other type throws
    // IllegalArgumentException.
    private String getTypeLabel( int ringtoneType )
    {
        int labelID;

        switch( ringtoneType )
        {
            case RingtoneManager.TYPE_ALARM:
                labelID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelID = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }
        return getString( labelID );
    }

    // Starts a fresh expansion of the resource-defined tracks. A playlist built from an expander
    // carrying the folder, the current modes and the class name as id is set as the manager's
    // current playlist before the EXPAND intent goes out with the four resource arrays and a
    // request to save afterwards. Refresh progress shows until PLAYLIST_EXPANDED, or an
    // ERROR_EXPANDING status, hides it.
    private void expandPlaylist()
    {
        Intent pmIntent = new Intent( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio606438_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.folder = "Audio606438/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio606438_PlaylistManager.setCurrentPlaylist( expander.build() );

        pmIntent.putExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606438_track_files );
        pmIntent.putExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606438_track_titles );
        pmIntent.putExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606438_track_descriptions );
        pmIntent.putExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606438_track_types );
        pmIntent.putExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.FILENAME", "Audio606438_playlist.json" );
        pmIntent.putExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( pmIntent );

        showRefreshProgress();
    }

    // Points the adapter at the current list, restores the scroll row, then decides on launch-time
    // playback. The adapter is created once, with this activity as all three listeners; later
    // calls only swap its list.
    private void refreshAdapter()
    {
        if( recyclerView == null )
        {
            return;
        }
        if( recyclerView.getAdapter() == null )
        {
            AudioListAdapter rcAdapter = new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio606438 );
            recyclerView.setAdapter( rcAdapter );
        }
        else
        {
            AudioListAdapter rcAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if( rcAdapter != null )
            {
                rcAdapter.setPlaylist( playlist );
            }
        }

        restoreScrollPosition();

        // Without a list or a connected service the two playback flags stay as they are, and
        // onServiceConnected acts on them later.
        if( playlist != null && audioService != null )
        {
            // A requested track wins over startPlayback. Either one starts only on a stopped
            // service or one paused on another list, so a service paused on this same list keeps
            // its track; for example autoPlayTrack 2 with a stopped service plays row 2.
            if( autoPlayTrack >= 0 )
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean sameList =  playlist.isSameAs( currentPlaylist );

                if( audioService.isStopped()
                        || ( audioService.isPaused()
                        && !sameList ) )
                {
                    playTrack( autoPlayTrack );
                }

                autoPlayTrack = -1;
            }
            else
            {
                if( !startPlayback )
                {
                    // Nothing to start, and startPlayback is already false.
                    return;
                }

                Playlist currentPlaylist = audioService.getPlaylist();
                boolean sameList =  playlist.isSameAs( currentPlaylist );

                if( audioService.isStopped()
                        || ( audioService.isPaused()
                        && !sameList ) )
                {
                    playTrack( 0 );
                }
            }
            startPlayback = false;
        }

    }

    // Shuffle and repeat modes are kept in this named preferences file, apart from the
    // per-activity preferences that hold the scroll row.
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioActivity", MODE_PRIVATE );
    }

    // The stored value comes first. The list, the service and OFF are used only when
    // getStoredRepeatMode returns null, which happens only when getPrefs gives null, since a
    // missing key already yields OFF.
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();

        if( repeatMode == null )
        {
            if( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Same order as getRepeatMode: the stored value, then the list, the service and SEQUENTIAL,
    // the later ones only when getPrefs gives null.
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();

        if( shuffleMode == null )
        {
            if( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // A missing REPEAT_MODE key gives OFF; a stored name that matches no constant makes valueOf
    // throw IllegalArgumentException.
    private Playlist.RepeatMode getStoredRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        SharedPreferences sharedPrefs = getPrefs();

        if (sharedPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf( sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()) );
        } else {
            repeatMode = null;
        }
        return( repeatMode );
    }

    // A missing PLAYLIST_MODE key gives SEQUENTIAL; a stored name that matches no constant makes
    // valueOf throw.
    private Playlist.ShuffleMode getStoredShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences sharedPrefs = getPrefs();

        if (sharedPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf( sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()) );
        } else {
            shuffleMode = null;
        }
        return( shuffleMode );
    }

    // Scrolls to the row saveScrollPosition stored, or row 0 when none was stored.
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if( prefs != null )
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if( layoutManager != null )
            {
                layoutManager.scrollToPosition( listIndex );
            }
        }
    }

    // Stores the first fully visible row, or 0 when there is none (NO_POSITION), and with a list
    // also its player state name and current index. commit writes synchronously, so the values are
    // on disk before onPause returns.
    private void saveScrollPosition()
    {
        if( layoutManager != null )
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if( prefs != null )
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);
                    if( playlist != null )
                    {
                        prefsEditor.putString( "playerState", playlist.playerState.name() );
                        prefsEditor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    // True when the service is connected and isSameAs reports it holds this activity's list; most
    // controls act on the service only then.
    private boolean isCurrentPlaylist()
    {
        return ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) );
    }

    // Before API 23 the write-settings permission is granted at install, so it counts as held;
    // from API 23 the system is asked each time.
    private boolean canWriteSettings()
    {
        boolean retVal = true;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            retVal = Settings.System.canWrite( this );
        }
        return( retVal );
    }

    // Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a null manager is
    // treated as having it. Without telephony the ringtone item is left out of the row menu and
    // setAsRingtone refuses the ringtone type.
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );

        return ( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    // Expands the refresh item's action view; before the menu exists it only sets
    // refreshInProgress, and onCreateOptionsMenu calls this again once the item is found.
    private void showRefreshProgress()
    {
        refreshInProgress = (refreshMenuItem == null);

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
        }
    }

    private void hideRefreshProgress()
    {
        if( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        refreshInProgress = false;
    }

    // Rebuilds the player bar from the service. The seek bar is looked up on every call, and
    // controls are enabled only while the service holds this list; otherwise the bar shows 0:00
    // and no_track and the rows are redrawn.
    private void updatePlayerUI()
    {
        seekBar = findViewById( R.id.seekbar );

        if( seekBar != null )
        {
            if( audioService != null && isCurrentPlaylist() )
            {
                seekBar.setEnabled( true );

                if( audioService.hasTrack() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    // The title is taken from the service only when no title view was cached yet
                    // or the current text is null or no_track, so an error or now-playing text
                    // already shown is kept.
                    if( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currPos = audioService.getPosition();

                    // A position of -1 means none is known and shows as 0:00; a duration of -1 is
                    // treated the same way below.
                    if (currPos != -1) {
                        seekBar.setProgress(currPos);
                        setCurrentTimeText(TimeUtils.formatTime(currPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    setTotalTimeText(duration != -1 ?
                            TimeUtils.formatTime(duration) : "0:00");

                    if( audioService.isPlaying() )
                    {
                        // While the service plays, progressUpdater refreshes the bar once a
                        // second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        // Only user drags seek, and only when the service plays this list; the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if( isCurrentPlaylist() )
                            {
                                audioService.seekTo( progress );
                            }
                            setCurrentTimeText( TimeUtils.formatTime( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );

                // stopBlinking also leaves the time label visible, whichever blink phase it was
                // in.
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Saves the activity's list as JSON. The list goes to the manager through setCurrentPlaylist
    // before the SAVE intent starts, and the intent carries only the file name; the answer arrives
    // as PLAYLIST_SAVED.
    private void savePlaylist()
    {
        Intent pmIntent = new Intent( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.action.SAVE", null, this, Audio606438_PlaylistManager.class );

        pmIntent.putExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.FILENAME", "Audio606438_playlist.json" );

        Audio606438_PlaylistManager.setCurrentPlaylist( playlist );

        startService(pmIntent);
    }

    // Refreshes the seek bar and time label once a second while the service plays. It stops
    // rescheduling when the service stops playing, and does nothing once onStop has cleared
    // seekBar or the service reference is gone.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if( audioService != null )
            {
                if( seekBar != null )
                {
                    int currPos = audioService.getPosition();

                    if (currPos != -1)
                    {
                        seekBar.setProgress(currPos);
                        setCurrentTimeText(TimeUtils.formatTime(currPos));
                    }
                    else
                    {
                        seekBar.setProgress(currPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Acts only when the time label has been looked up; it stops the blinker and leaves the label
    // visible.
    private void stopBlinking()
    {
        if( blinker != null && timeCurrentView != null )
        {
            blinker.stop();
            timeCurrentView.setVisibility( View.VISIBLE );
        }
    }

    // Each tick flips the time label between visible and invisible. It is started while the
    // service is paused on this list and stopped through stopBlinking.
    private BlinkTimer blinker = new BlinkTimer( new Runnable()
    {
        @Override
        public void run()
        {
            if( timeCurrentView != null )
            {
                timeCurrentView.setVisibility( ( blinkVisible ? View.VISIBLE : View.INVISIBLE ) );
                blinkVisible = !blinkVisible;
            }
        }
    } );
    // Starts false, so the first tick hides the label and the next shows it.
    private boolean blinkVisible = false;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            // The binder is cast to CacheBinder, and its serviceRef yields the service object. That
            // object can still be null, hence the checks below.
            CacheBinder playerBinder = (CacheBinder) binder;
            audioService = (AudioService)playerBinder.serviceRef.get();
            serviceBound = true;

            updatePlayerUI();
            // A service already paused on this list makes the time label blink right away.
            if( audioService != null && isCurrentPlaylist() )
            {
                // Update the UI based on the current state of the MediaPlayer
                if( audioService.getState() == AudioService.AUDIO_STREAM_STATES.Paused )
                {
                    if( blinker != null )
                    {
                        blinker.start();
                    }
                }
            }

            if( playlist != null && audioService != null )
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A service whose non-empty list isSameAs this one hands that list to the activity
                // and the adapter; a service with no or an empty list receives the activity's
                // list. A service on another list keeps it.
                if( currentPlaylist != null && currentPlaylist.size() != 0 )
                {
                    if( playlist.isSameAs( currentPlaylist ) )
                    {
                        playlist = currentPlaylist;
                        audioService.retryCount = 0;
                        audioService.setShouldResume( false );

                        AudioListAdapter rcAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if( rcAdapter != null )
                        {
                            rcAdapter.setPlaylist( currentPlaylist );
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;
                    audioService.setShouldResume( false );
                }

                // Launch-time playback that refreshAdapter couldn't run, because the service
                // wasn't bound yet, runs here. As in refreshAdapter, it starts only on a stopped
                // service or one paused on another list.
                boolean canStart = audioService.isStopped()
                        || ( audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() ) );
                if( autoPlayTrack >= 0 )
                {
                    if( canStart )
                    {
                        playTrack( autoPlayTrack );
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                }
                else if( startPlayback )
                {
                    if( canStart )
                    {
                        playTrack( 0 );
                    }

                    startPlayback = false;
                }
            }

            // The icons now reflect the stored modes, or the service's when no preferences are
            // available.
            updateShuffleIcon( getShuffleMode() );
            updateRepeatIcon( getRepeatMode() );
            // This connection's half of the two-service condition in startCacheSync.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Only the flag drops; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            // Same binder type as the audio service; its serviceRef yields the cache service.
            CacheBinder cacheBinder = (CacheBinder) binder;
            cacheService = (AudioCacheService)cacheBinder.serviceRef.get();
            cacheBound = true;

            // The service is switched to audio_cache.dat and then mergeAndDelete is called with
            // this activity's own cache file name, both before the sync starts, so the sync works
            // on the result.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio606438_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // cacheService keeps its value here; onStop is what nulls it.
            cacheBound = false;
            pendingCache = null;
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        return ( parentHelper.isReachable( this, "material" ) );
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return( false );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return( "Audio" );
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return( getString( R.string.Audio606438_activity_title ) );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Builds a row's menu. Every item carries the row as its item id and the action as its group
    // id, which onContextItemSelected reads back. An invalid row adds nothing; a row without an
    // item gets the generic header and no info item.
    @Override
    public void onCreateTrackContextMenu( ContextMenu menu, int listRow )
    {
        if( playlist != null && playlist.isValidIndex( listRow ) )
        {
            AudioItem audioItem = playlist.getItem( listRow );
            if( audioItem != null )
            {
                menu.setHeaderTitle( audioItem.title );
                menu.add( METADATA_MENU_CATEGORY, listRow, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone item needs telephony; the notification and alarm items don't.
            if( allowRingtone && hasTelephony() )
            {
                menu.add( SET_RINGTONE_CATEGORY, listRow, 0, R.string.audio_context_menu_ringtone );
            }
            if( allowNotificationSound )
            {
                menu.add( SET_NOTIFICATION_SOUND_CATEGORY, listRow, 0, R.string.audio_context_menu_notification_sound );
            }
            if( allowAlarmSound )
            {
                menu.add( SET_ALARM_SOUND_CATEGORY, listRow, 0, R.string.audio_context_menu_alarm_sound );
            }
            if( allowShare )
            {
                menu.add( SHARE_MENU_CATEGORY, listRow, 0, R.string.audio_context_menu_share );
            }
        }
    }

    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    @Override
    public void onTrackClick( int position )
    {
        if( position < 0 )
        {
            return;
        }
        playTrack( position );

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick( View view )
    {
        if( view != null )
        {
            int id = view.getId();

            if( id == R.id.play )
            {
                // Play hands the service this activity's list and starts the row that list is on,
                // or row 0 without a list.
                if( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    playIntent.putExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    playIntent.putExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.PLAYER_TYPE", 0 );
                    startService( playIntent );

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if( id == R.id.pause )
            {
                if( audioService != null )
                {
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
            }
            else if( id == R.id.stop )
            {
                if( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
            }
            else if( id == R.id.prev )
            {
                // Prev and next go to the service only while it plays this list; otherwise they
                // only move the activity list's current index and redraw the rows, without
                // starting playback.
                if( isCurrentPlaylist() )
                {
                    startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
                }
                else if( playlist != null )
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if( id == R.id.next )
            {
                if( isCurrentPlaylist() )
                {
                    startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                }
                else if( playlist != null )
                {
                    playlist.next( Playlist.AdvanceType.MANUAL );

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if( id == R.id.indicator_shuffle )
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE from the stored mode; repeat
                // cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each change with a toast.
                if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if( id == R.id.indicator_repeat )
            {
                switch( getRepeatMode() )
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // Rows put their list index in the item id (see onCreateTrackContextMenu), and the group id names
        // the action. An id of -1 skips the switch and goes to super.
        int trackIndex = item.getItemId();

        if (trackIndex != -1)
        {
            switch( item.getGroupId() )
            {
                default:
                    return super.onContextItemSelected(item);
                // Shares the row's description as plain text; a missing list or item shows a toast
                // and nothing is sent. The action returns true whether or not allowShare let it
                // run.
                case SHARE_MENU_CATEGORY:
                    if( allowShare )
                    {
                        Intent intent = null;

                        if( this.playlist != null )
                        {
                            AudioItem audioItem = this.playlist.getItem( trackIndex );
                            if( audioItem != null )
                            {
                                String trackDescription = buildTrackDescription( audioItem );

                                // Fallback text: the app's name in the listening_to format.
                                if( trackDescription.length() == 0 )
                                {
                                    String appName = AppInfo.getAppName( this, themeColor );
                                    trackDescription = getString( R.string.listening_to, appName );
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }
                            else
                            {
                                Toast toast = Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG );
                                toast.show();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
                            toast.show();
                        }

                        if( intent != null )
                        {
                            startActivity( intent );
                        }
                    }
                    return( true );
                case METADATA_MENU_CATEGORY:
                    if( this.playlist != null )
                    {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // for GET_TRACK_INFO_DIALOG starts the fetch from it and removes the
                            // dialog when it is null.
                            pendingItem = audioItem;

                            showDialog( GET_TRACK_INFO_DIALOG );
                        }
                    }
                    return( true );
                case SET_RINGTONE_CATEGORY:
                    if( allowRingtone )
                    {
                        // Write-settings is checked before storage. Example on API 23 without
                        // write-settings: the user is sent to the system screen,
                        // onActivityResult(50) then calls requestStoragePermission, and a grant
                        // there ends in setAsRingtone for the stored row.
                        if( canWriteSettings() )
                        {
                            requestStoragePermission(SET_RINGTONE_CATEGORY, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_RINGTONE_CATEGORY, trackIndex);
                        }
                    }
                    return( true );
                case SET_NOTIFICATION_SOUND_CATEGORY:
                    if( allowNotificationSound )
                    {
                        if( canWriteSettings() )
                        {
                            requestStoragePermission(SET_NOTIFICATION_SOUND_CATEGORY, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_CATEGORY, trackIndex);
                        }
                    }
                    return( true );
                case SET_ALARM_SOUND_CATEGORY:
                    if( allowAlarmSound )
                    {
                        if( canWriteSettings() )
                        {
                            requestStoragePermission(SET_ALARM_SOUND_CATEGORY, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_ALARM_SOUND_CATEGORY, trackIndex);
                        }
                    }
                    return( true );
                // Play and stream both start the row through playTrack.
                case PLAY_NOW_MENU_CATEGORY:
                case STREAM_MENU_CATEGORY:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return (true);
                case STOP_MENU_CATEGORY:
                    // Stop and pause act only when this row is the service's current track in this
                    // list; any other row is ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setShouldResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return (true);
                case PAUSE_MENU_CATEGORY:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setShouldResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return (true);
                case RESTART_MENU_CATEGORY:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        // The playing row is rewound in the player and has its stored position in
                        // the cache reset; another row only has its stored position reset, which
                        // needs the bound cache service. Rows redraw only when something was
                        // reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getTrackUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getTrackUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return (true);
                case DOWNLOAD_PLAY_MENU_CATEGORY:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        // Download-then-play for downloadable, non-stream items: a play intent for
                        // this row, carrying the list id, the manager prefix, the title and a
                        // PendingIntent that reloads the saved playlist, is wrapped in a
                        // PendingIntent and given to the cache service with autoplay on.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playNowIntent = new Intent("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.audio.action.PLAY", null, this, AudioService.class);

                            playNowIntent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TRACK_INDEX", trackIndex);
                            playNowIntent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playNowIntent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playNowIntent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.PLAYLIST_MANAGER_PREFIX", Audio606438_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                playNowIntent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio606438_PlaylistManager.createLoadIntent(this, "Audio606438_playlist.json");

                            PendingIntent loadBroadcastIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

                            playNowIntent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.PLAYLIST_LOAD_INTENT", loadBroadcastIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playNowIntent, 0);
                            // A null PendingIntent shows a toast instead of starting the download.
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY and the
                                // PendingIntent as extras.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    return (true);
                case DOWNLOAD_MENU_CATEGORY:
                    Playlist playlistForDownload = this.playlist;
                    if (playlistForDownload != null) {
                        AudioItem audioItem = playlistForDownload.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // A plain download without playback, sent directly or as a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            } else {
                                cacheService.download(audioItem.url);
                            }
                        }
                    }
                    return (true);
                case CANCEL_DOWNLOAD_MENU_CATEGORY:
                    Playlist playlistForCancel = this.playlist;
                    // Cancelling has no intent fallback, so it does nothing while the cache
                    // service is unbound.
                    if (playlistForCancel != null && cacheService != null) {
                        AudioItem audioItem = playlistForCancel.getItem(trackIndex);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    return (true);
                case DELETE_FROM_CACHE_MENU_CATEGORY:
                    Playlist playlistForDelete = this.playlist;
                    if (playlistForDelete != null) {
                        AudioItem audioItem = playlistForDelete.getItem(trackIndex);

                        if (audioItem != null) {
                            // Deleting goes to the bound service directly, or as a DELETE intent
                            // when unbound.
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteItem(audioItem.url);
                            }
                        }
                    }
                    return (true);
            }
        }
        return( super.onContextItemSelected(item) );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        // Finishes the ringtone action for pendingTrackIndex when the first result is a grant. An
        // empty result array or a denial does nothing, and the pending state is cleared in every
        // case, including codes passed to super.
        switch( requestCode )
        {
            case SET_RINGTONE_CATEGORY:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case SET_NOTIFICATION_SOUND_CATEGORY:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case SET_ALARM_SOUND_CATEGORY:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share item is shown as an action with its icon when showShareAction is set, and
        // removed otherwise.
        if( showShareAction )
        {
            MenuItem shareMenuItem = menu.findItem( R.id.share );
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // The refresh item is kept only when needRefreshAction is set; keeping it also stores it
        // in refreshMenuItem for showRefreshProgress and hideRefreshProgress.
        if( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            // A refresh started before the menu existed shows its progress now.
            if( refreshInProgress )
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, layout );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Runs each time the menu opens and checks the submenu items matching the stored modes.
        // Any shuffle mode other than SEQUENTIAL checks the "on" item; a repeat mode outside the
        // three known ones checks "off".
        MenuItem shuffleSubmenu = menu.findItem( R.id.shuffle_mode );
        if( shuffleSubmenu != null )
        {
            SubMenu subMenu = shuffleSubmenu.getSubMenu();
            if( subMenu != null )
            {
                int menuItemID = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    menuItemID = R.id.shuffle_mode_off;
                }
                MenuItem shuffleMenuItem = subMenu.findItem( menuItemID );
                if( shuffleMenuItem != null )
                {
                    shuffleMenuItem.setChecked( true );
                }
            }
        }
        MenuItem repeatSubmenu = menu.findItem( R.id.repeat_mode );
        if( repeatSubmenu != null )
        {
            SubMenu subMenu = repeatSubmenu.getSubMenu();
            if( subMenu != null )
            {
                int menuItemID = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch( repeatMode )
                {
                    case OFF:
                    default:
                        menuItemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatMenuItem = subMenu.findItem( menuItemID );
                if( repeatMenuItem != null )
                {
                    repeatMenuItem.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;

        AudioService localService;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch( item.getItemId() )
        {
            // Refresh saves the scroll row first, so refreshAdapter can restore it once the
            // expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String trackDescription = "";

                // Prefers the service's now-playing text plus its link. Without a service track it
                // uses the activity list's current item. If both are missing, the app's
                // name fills R.string.listening_to.
                if( audioService != null && audioService.hasTrack() )
                {
                    String trackName = audioService.getNowPlayingText();
                    if( trackName != null && trackName.length() > 0 && !trackName.equals( getString( R.string.no_track ) ) )
                    {
                        trackDescription = getString( R.string.listening_to, trackName );
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if( audioItem != null && audioItem.isShareable() )
                    {
                        if( trackDescription.length() > 0 )
                        {
                            trackDescription += ' ';
                        }
                        trackDescription += audioItem.url;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackDescription = buildTrackDescription( audioItem );
                }
                if( trackDescription.length() == 0 )
                {
                    String appName = AppInfo.getAppName( this, themeColor );
                    trackDescription = getString( R.string.listening_to, appName );
                }
                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, trackDescription );
                startActivity( intent );
                handled = true;
                break;
            // The list scrolls to the current track; only without one does a toast say so.
            case R.id.goto_current_track:
                if( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    layoutManager.scrollToPosition( playlist.getCurrentIndex() );
                }
                else
                {
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                }
                handled = true;
                break;
            // Menu shuffle and repeat choices change the mode without a toast. The repeat choices
            // need a list; without one they are left unhandled and go to super.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode( shuffleMode, null );
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode( shuffleMode, null );
                break;
            case R.id.repeat_mode_single:
                if( playlist != null )
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( repeatMode, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if( playlist != null )
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode( repeatMode, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if( playlist != null )
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode( repeatMode, null );
                    handled = true;
                }
                break;
            // Stop sends the stop action whenever a service is connected, whichever list it plays.
            case R.id.stop:
                localService = audioService;

                if( localService != null )
                {
                    Intent intent_stop = new Intent(localService.getStopAction(), null, this, audioService.getClass());
                    startService(intent_stop);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettingsPermission uses for the system screen. The
        // result code isn't used: canWriteSettings is asked again, and when allowed the pending
        // action continues with the storage step.
        if( requestCode == 50 )
        {
            if( canWriteSettings() )
            {
                if( pendingRequestCode != -1 && pendingTrackIndex != -1 )
                {
                    requestStoragePermission( pendingRequestCode, pendingTrackIndex );
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return( getResources().getStringArray( R.array.activity_000_classes ) );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        localBroadcaster = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio606438_activity_title );

        // The player bar is inflated from a stub; with View.NO_ID the inflated view keeps its own
        // id. If inflation yields null the stub is hidden.
        ViewStub musicControlsStub = findViewById( R.id.music_controls );
        if( musicControlsStub != null )
        {
            musicControlsStub.setLayoutResource( R.layout.music_controls );
            musicControlsStub.setInflatedId( View.NO_ID );
            View musicControls = musicControlsStub.inflate();
            if( musicControls == null )
            {
                musicControlsStub.setVisibility( View.GONE );
            }
        }

        // The buttons can only be found and wired after the stub above has been inflated.
        if( playButton == null )
        {
            playButton = findViewById( R.id.play );
        }
        if( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        if( pauseButton == null )
        {
            pauseButton = findViewById( R.id.pause );
        }
        if( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prevButton = findViewById( R.id.prev );
        if( prevButton != null )
        {
            prevButton.setOnClickListener( this );
        }

        ImageButton nextButton = findViewById( R.id.next );
        if( nextButton != null )
        {
            nextButton.setOnClickListener( this );
        }

        ImageButton shuffleIndicator = findViewById( R.id.indicator_shuffle );
        if( shuffleIndicator != null )
        {
            shuffleIndicator.setOnClickListener( this );
        }

        ImageButton repeatIndicator = findViewById( R.id.indicator_repeat );
        if( repeatIndicator != null )
        {
            repeatIndicator.setOnClickListener( this );
        }


        // use a linear layout manager
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager(layoutManager);

        if( themeColor == -1 )
        {
            themeColor = AppInfo.getDefaultColor( this );
        }

        boolean showTrackInfo = false;

        // Restores the info-dialog fields, the refresh flags and the title after a recreation. A
        // pending fetch item counts as an info dialog coming back, for the load age chosen below.
        if( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO_STATE );
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString( LAST_BAD_7_HTML_STATE );
            pendingItem = savedInstanceState.getParcelable( GETTING_TRACK_INFO_STATE );
            if( pendingItem != null )
            {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE_STATE );
            trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM_STATE );
            trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST_STATE );
            trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR_STATE );
            trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST_STATE );
            trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION_STATE );
            trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLL_Y_STATE, 0 );

            statusText = savedInstanceState.getString( STATUS_TEXT_STATE );
            if( statusText != null )
            {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean( START_PROGRESS_WHEN_ACTION_READY_STATE );
            needRefreshAction = savedInstanceState.getBoolean( NEED_REFRESH_ACTION_READY_STATE );
            playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_IS_EXPANDABLE_STATE );
        }

        // autoPlayTrack and the fromNotification flag both come from the launching intent.
        boolean fromNotification = false;
        Intent callingIntent = getIntent();
        if( callingIntent != null )
        {
            autoPlayTrack = callingIntent.getIntExtra( AUTO_PLAY_TRACK_EXTRA, -1 );
            fromNotification = callingIntent.getBooleanExtra("fromNotification", false);
        }
        // Automatic playback is only for a fresh launch that wasn't opened from a notification.
        startPlayback = ( savedInstanceState == null && !fromNotification );

        // While the manager is already loading or expanding, its broadcast will deliver the list,
        // so no new load or build starts here.
        boolean loadingOrExpanding = Audio606438_PlaylistManager.isLoadingOrExpanding( this );

        if( !loadingOrExpanding )
        {
            // Expandable tracks go through the manager: the saved JSON is loaded, and its
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer fills the list or triggers an
            // expansion.
            playlistExpandable = Playlist.hasExpandableTracks( this, R.array.Audio606438_track_types, R.array.Audio606438_track_files );

            if( playlistExpandable )
            {
                needRefreshAction = true;
                // Max age is 86400000 ms, 24 hours, or 0 when the info dialog was showing or being
                // fetched before recreation.
                loadPlaylist( ( !showingTrackInfo && !showTrackInfo ? 86400000L : 0L ) );
            }
            else
            {
                // Otherwise the list is built right here from the four resource arrays with the
                // stored modes and the class name as id, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio606438/playlist_2";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks( this, R.array.Audio606438_track_files, R.array.Audio606438_track_titles, R.array.Audio606438_track_descriptions, R.array.Audio606438_track_types );
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshAdapter();
            }
        }
        else
        {
            // A fresh start while the manager is busy still works out the two flags; after a
            // recreation they came from the saved state.
            if( savedInstanceState == null )
            {
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks( this, R.array.Audio606438_track_types, R.array.Audio606438_track_files );
            }
            // Only an expansion shows the refresh progress; a load doesn't.
            if( Audio606438_PlaylistManager.isExpanding( this ) )
            {
                showRefreshProgress();
            }
        }
        // Allow the volume keys to be used even if music is not currently playing.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout layout = findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, layout );

        Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if( display != null )
        {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors derive the colors from the toolbar theme;
        // onToolbarSwatchReady repaints with its text color when it runs.
        int toolbarSwatchColor = -1;
        applyToolbarColors( toolbarSwatchColor );
    }

    @Override
    protected void onPrepareDialog( int dialogID, Dialog dialog )
    {
        super.onPrepareDialog( dialogID, dialog );

        // Runs each time a managed dialog is shown. For the info dialog it fills the view from the
        // trackInfo* fields; for the progress dialog it starts the fetch for pendingItem.
        if( dialogID == TRACK_INFO_DIALOG )
        {
            // The title falls back to track_has_no_title. Each section below, artist, album, year,
            // statistics and description, shows its header, divider and text only when its field
            // is non-empty, and hides all three otherwise.
            if( showingTrackInfo && trackInfoView != null )
            {
                TextView title = trackInfoView.findViewById( R.id.title_text );
                if( title != null )
                {
                    String titleText;
                    if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                    {
                        titleText = trackInfoTitle;
                    }
                    else
                    {
                        titleText = getString( R.string.track_has_no_title );
                    }
                    title.setText( titleText );
                }
                View artistHeader = trackInfoView.findViewById( R.id.artist_heading );
                View artistDivider = trackInfoView.findViewById( R.id.artist_line );
                TextView artist = trackInfoView.findViewById( R.id.artist_text );
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if( artistHeader != null )
                    {
                        artistHeader.setVisibility( View.VISIBLE );
                    }
                    if( artistDivider != null )
                    {
                        artistDivider.setVisibility( View.VISIBLE );
                    }
                    if( artist != null )
                    {
                        artist.setText( trackInfoArtist );
                        artist.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( artistHeader != null )
                    {
                        artistHeader.setVisibility( View.GONE );
                    }
                    if( artistDivider != null )
                    {
                        artistDivider.setVisibility( View.GONE );
                    }
                    if( artist != null )
                    {
                        artist.setVisibility( View.GONE );
                    }
                }

                View albumHeader = trackInfoView.findViewById( R.id.album_heading );
                View albumDivider = trackInfoView.findViewById( R.id.album_line );
                TextView album = trackInfoView.findViewById( R.id.album_text );
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if( albumHeader != null )
                    {
                        albumHeader.setVisibility( View.VISIBLE );
                    }
                    if( albumDivider != null )
                    {
                        albumDivider.setVisibility( View.VISIBLE );
                    }
                    if( album != null )
                    {
                        album.setText( trackInfoAlbum );
                        album.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( albumHeader != null )
                    {
                        albumHeader.setVisibility( View.GONE );
                    }
                    if( albumDivider != null )
                    {
                        albumDivider.setVisibility( View.GONE );
                    }
                    if( album != null )
                    {
                        album.setVisibility( View.GONE );
                    }
                }

                View yearHeader = trackInfoView.findViewById( R.id.year_heading );
                View yearDivider = trackInfoView.findViewById( R.id.year_line );
                TextView year = trackInfoView.findViewById( R.id.year_text );
                if( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if( yearHeader != null )
                    {
                        yearHeader.setVisibility( View.VISIBLE );
                    }
                    if( yearDivider != null )
                    {
                        yearDivider.setVisibility( View.VISIBLE );
                    }
                    if( year != null )
                    {
                        year.setText( trackInfoYear );
                        year.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( yearHeader != null )
                    {
                        yearHeader.setVisibility( View.GONE );
                    }
                    if( yearDivider != null )
                    {
                        yearDivider.setVisibility( View.GONE );
                    }
                    if( year != null )
                    {
                        year.setVisibility( View.GONE );
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastDivider = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcast = trackInfoView.findViewById( R.id.shoutcast_text );
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if( shoutcastHeader != null )
                    {
                        shoutcastHeader.setVisibility( View.VISIBLE );
                    }
                    if( shoutcastDivider != null )
                    {
                        shoutcastDivider.setVisibility( View.VISIBLE );
                    }
                    if( shoutcast != null )
                    {
                        shoutcast.setText( trackInfoShoutcast );
                        shoutcast.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( shoutcastHeader != null )
                    {
                        shoutcastHeader.setVisibility( View.GONE );
                    }
                    if( shoutcastDivider != null )
                    {
                        shoutcastDivider.setVisibility( View.GONE );
                    }
                    if( shoutcast != null )
                    {
                        shoutcast.setVisibility( View.GONE );
                    }
                }

                View descriptionHeader = trackInfoView.findViewById( R.id.description_heading );
                View descriptionDivider = trackInfoView.findViewById( R.id.description_line );
                TextView description = trackInfoView.findViewById( R.id.description_text );
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if( descriptionHeader != null )
                    {
                        descriptionHeader.setVisibility( View.VISIBLE );
                    }
                    if( descriptionDivider != null )
                    {
                        descriptionDivider.setVisibility( View.VISIBLE );
                    }
                    if( description != null )
                    {
                        description.setText( trackInfoDescription );
                        description.setVisibility( View.VISIBLE );

                        final ScrollView scrollView = trackInfoView.findViewById( R.id.scrollview );
                        if( scrollView != null )
                        {
                            // Posted so the scroll runs after layout, when the restored
                            // trackInfoScrollY can take effect.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if( descriptionHeader != null )
                    {
                        descriptionHeader.setVisibility( View.GONE );
                    }
                    if( descriptionDivider != null )
                    {
                        descriptionDivider.setVisibility( View.GONE );
                    }
                    if( description != null )
                    {
                        description.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if( dialogID == GET_TRACK_INFO_DIALOG )
        {
            if( pendingItem != null )
            {
                final AudioItem audioItem = pendingItem;

                if (audioItem.trackType.isLiveStream()) {
                    // Live streams download server statistics through ShoutcastInfoTask, whose
                    // callback ends in onDownloadResult; a stream recorded in lastBadHtml skips
                    // the download and shows the item's own info at once.
                    if( hasNewHtml(audioItem.url) )
                    {
                        pendingItem = audioItem;
                        ShoutcastInfoTask downloader = new ShoutcastInfoTask( new Audio606438StreamInfoCallback( this, audioItem ) );
                        infoTask = downloader;
                        downloader.execute( new String[]{ audioItem.url } );
                    }
                    else
                    {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    pendingItem = audioItem;

                    // For file tracks, the task reports on the main thread. Found tags go to
                    // Audio606438TagInfoCallback and a track without tags to Audio606438TitleOnlyInfo;
                    // both swap the progress dialog for the info dialog. A track that can't be read
                    // (null) ends the fetch in Audio606438TrackInfoFailure, which removes the progress
                    // dialog with a toast.
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo( TrackInfo trackInfo )
                        {
                            if( trackInfo == null )
                            {
                                dismissTrackInfoLookup();
                                new Audio606438TrackInfoFailure( Audio606438.this ).run();
                            }
                            else if( trackInfo.isEmpty() )
                            {
                                new Audio606438TitleOnlyInfo( Audio606438.this, audioItem ).run();
                            }
                            else
                            {
                                new Audio606438TagInfoCallback( Audio606438.this, audioItem ).onTrackInfo( trackInfo );
                            }
                        }
                    };
                    // Bundled assets are opened under the list's folder: folder
                    // "Audio606438/playlist_2" and URL "a.mp3" give
                    // "Audio606438/playlist_2/a.mp3", and an empty or missing folder uses the URL
                    // alone. Other tracks are read from their URL by UrlTagTask.
                    if( audioItem.isAsset() )
                    {
                        AssetTagTask task = new AssetTagTask( listener );
                        infoTask = task;
                        try {
                            String filePath;
                            String trackFilename = audioItem.url;
                            String folder = ( playlist != null ? playlist.folder : null );
                            if( folder != null && !"".equals( folder ) )
                            {
                                filePath = folder + "/" + trackFilename;
                            }
                            else
                            {
                                filePath = trackFilename;
                            }
                            task.execute( new AssetFileDescriptor[]{ getAssets().openFd( filePath ) } );
                        } catch( IOException ex )
                        {
                            // An asset that can't be opened ends the fetch: state is cleared and
                            // Audio606438TrackInfoFailure removes the progress dialog with a toast, and no
                            // info dialog follows.
                            ex.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            handler.post( new Audio606438TrackInfoFailure( this ) );
                        }
                    }
                    else
                    {
                        UrlTagTask downloader = new UrlTagTask( listener );
                        infoTask = downloader;
                        downloader.execute( new String[]{ audioItem.url } );
                    }
                }
            } else if( handler != null )
            {
                // Without a pending item, as when the dialog is restored after its fetch ended,
                // the progress dialog is removed on a later main-thread turn.
                handler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog( GET_TRACK_INFO_DIALOG );
                    }
                } );
            }
        }
    }

    @Override
    protected Dialog onCreateDialog( int dialogID )
    {
        Dialog dialog;

        // Each managed dialog is created once and reused on later showings until removeDialog
        // drops it.
        switch( dialogID )
        {
            case GET_TRACK_INFO_DIALOG:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling the progress dialog cancels the fetch with
                                // interruption and forgets the item, so no info dialog follows.
                                if (infoTask != null)
                                {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog( GET_TRACK_INFO_DIALOG );
                                }
                            }
                        }
                );
                break;
            case TRACK_INFO_DIALOG:
                // The inflated view is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from( this ).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.audio_context_menu_track_info )
                        .setView( trackInfoView )
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Clearing showingTrackInfo keeps the dialog from being brought
                                // back after a recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog( dialogID );
                break;
        }
        return( dialog );
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to an expandable list, the stored manager status decides the refresh: EXPANDED
        // expands again, SAVED reloads the saved file with a 24-hour max age, and any other status
        // does nothing.
        if( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio606438_PlaylistManager.getStoredStatus( this );

            if( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if( playlistStatus == PlaylistStatus.SAVED )
            {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running info fetch and drops the references; unbinding already happened in
        // onStop.
        if( infoTask != null )
        {
            infoTask.cancel( true );
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll row is saved each time the activity leaves the foreground.
        saveScrollPosition();

        retained = false;
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The list is saved unless the manager reports it is saving or expanding already.
        if( playlistExpandable && !( Audio606438_PlaylistManager.isSavingOrExpanding( this ) ) )
        {
            savePlaylist();
        }

        // cancel(true) may interrupt the sync; a cancelled task doesn't redraw the rows.
        if( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // A binding that is requested but not yet connected, or disconnected, is released too.
        // bindRequested is reset together with the binding, so the next onStart binds again.
        if( serviceBound || bindRequested )
        {
            unbindService( audioConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
            cacheService = null;
        }

        if( cacheServiceReceiver != null )
        {
            localBroadcaster.unregisterReceiver( cacheServiceReceiver );
            cacheServiceReceiver = null;
        }

        if( audioServiceReceiver != null )
        {
            localBroadcaster.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( ringtoneReceiver != null )
        {
            localBroadcaster.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if( playlistReceiver != null )
        {
            localBroadcaster.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady( int swatchColor, int textColor )
    {
        // A swatch of -1 leaves the player bar background alone; textColor goes to
        // applyToolbarColors, where -1 again means derive from the theme.
        if( swatchColor != -1 )
        {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = findViewById( R.id.music_controls );
            if( musicControls != null )
            {
                musicControls.setBackgroundColor( this.swatchColor );
            }
        }
        applyToolbarColors( textColor );
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        // Saves the info-dialog content and flags so onCreate can rebuild them.
        super.onSaveInstanceState( outState );

        // Skipped when null, so getParcelable in onCreate returns null.
        if( pendingItem != null )
        {
            outState.putParcelable(GETTING_TRACK_INFO_STATE, pendingItem);
        }
        outState.putString( LAST_BAD_7_HTML_STATE, lastBadHtml );

        outState.putBoolean( SHOWING_TRACK_INFO_STATE, showingTrackInfo );
        // The scroll offset is stored only while the dialog shows; otherwise the key is absent and
        // onCreate reads the default 0.
        if( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( TRACK_INFO_SCROLL_Y_STATE, trackInfoScrollY );
            }
        }
        outState.putString( TRACK_INFO_TITLE_STATE, trackInfoTitle );
        outState.putString( TRACK_INFO_ALBUM_STATE, trackInfoAlbum );
        outState.putString( TRACK_INFO_ARTIST_STATE, trackInfoArtist );
        outState.putString( TRACK_INFO_YEAR_STATE, trackInfoYear );
        outState.putString( TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast );
        outState.putString( TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription );

        outState.putBoolean( START_PROGRESS_WHEN_ACTION_READY_STATE, refreshInProgress );
        outState.putBoolean( NEED_REFRESH_ACTION_READY_STATE, needRefreshAction );
        outState.putBoolean( PLAYLIST_IS_EXPANDABLE_STATE, playlistExpandable );

        outState.putString( STATUS_TEXT_STATE, statusText );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        // bindRequested goes true as soon as the bind is asked for, so a stop and start before the
        // connection arrives still unbinds in onStop and doesn't bind twice here.
        if( !serviceBound && !bindRequested )
        {
            bindRequested = true;
            Intent bindIntent = new Intent("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound while the activity is started; its receiver redraws the rows.
        if( !cacheBound )
        {
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        // STATE_CHANGED is in both this filter and the audio receiver's, so one state change both
        // reruns the cache sync and updates the player bar.
        if( cacheServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.STATUS_CHANGE" );
            intentFilter.addAction( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.LOADED" );
            intentFilter.addAction( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.DOWNLOADED" );
            intentFilter.addAction( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.ALREADY_IN_CACHE" );
            intentFilter.addAction( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.DELETED" );
            intentFilter.addAction( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.STATE_CHANGED" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcaster.registerReceiver( cacheServiceReceiver, intentFilter );
        }

        if( audioServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.STATE_CHANGED" );

            intentFilter.addAction( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
            {
                localBroadcaster.registerReceiver( audioServiceReceiver, intentFilter );
            }
        }

        if( ringtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null )
            {
                localBroadcaster.registerReceiver( ringtoneReceiver, intentFilter );
            }
        }

        if( playlistReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null )
            {
                localBroadcaster.registerReceiver( playlistReceiver, intentFilter );
            }
        }

        // If the service isn't connected yet this shows the disabled no_track state until
        // onServiceConnected refreshes it.
        updatePlayerUI();
    }


    // A loaded cache index and a playback change are reconciled by the cache sync, which redraws
    // the rows when something changed. Any other cache change redraws the rows at once.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.LOADED".equals( action )
                    || "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.STATE_CHANGED".equals( action ) )
            {
                startCacheSync();
            }
            else if( recyclerView != null && recyclerView.getAdapter() != null )
            {
                // Download progress, completion, already-cached and delete broadcasts all redraw
                // every row.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if( !"com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts while the service plays another list are ignored.
            if( !isCurrentPlaylist() )
            {
                return;
            }

            if( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.STATE_CHANGED".equals( action ) )
            {
                AudioService.AUDIO_STREAM_STATES state;

                String stringState = intent.getStringExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.STATE" );

                // STATE must be the name of an AudioService.AUDIO_STREAM_STATES constant; a missing or unknown
                // value makes valueOf throw.
                state = AudioService.AUDIO_STREAM_STATES.valueOf(stringState);

                switch( state )
                {
                    // Preparing shows the pause button and the service's now-playing text, stops
                    // any blinking and resets the bar to 0:00.
                    case Preparing:
                        if( audioService != null )
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons( true );

                        stopBlinking();
                        if( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        break;
                    // Stopped resets the bar, shows play, stops blinking and blanks the title
                    // unless it already says no_track.
                    case Stopped:
                        if( seekBar == null )
                        {
                            seekBar = findViewById( R.id.seekbar );
                        }

                        if( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );

                        updatePlayPauseButtons( false );

                        stopBlinking();

                        if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing rebuilds the whole bar, which also schedules progressUpdater.
                    case Playing:
                        updatePlayerUI();
                        updatePlayPauseButtons( true );

                        stopBlinking();
                        break;
                    // Paused shows play and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons( false );

                        if( blinker != null )
                        {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their play state matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if( seekBar != null )
                {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeUtils.formatTime( position ) );
                }
            }
            else if( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String trackTitle = intent.getStringExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.NOW_PLAYING_TEXT" );

                // Empty text shows no_track. A text arriving while the service is stopped blanks
                // the title instead, unless the title already says no_track, in which case the new
                // text replaces it.
                if( trackTitle != null && trackTitle.length() != 0 )
                {
                    if( audioService != null && audioService.getState() == AudioService.AUDIO_STREAM_STATES.Stopped )
                    {
                        if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            trackTitle = "";
                        }
                    }
                }
                else
                {
                    trackTitle = getString( R.string.no_track );
                }

                setTrackTitle(trackTitle);
            }
            else if( !"com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.TRACK_CHANGED".equals( action )
                    && "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.broadcast.ERROR".equals( action ) )
            {
                String errorMessage = intent.getStringExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.ERROR_MESSAGE" );
                if( errorMessage != null )
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles each row's cache entry with the files on disk and with the player's state on
    // AsyncTask's background thread, and returns whether anything changed, which drives one redraw
    // of the rows on the main thread.
    final class CacheSyncTask extends AsyncTask

    {
        Audio606438 activity;

        @Override
        protected final Object doInBackground( Object[] params )
        {
            Playlist localPlaylist = activity.playlist;
            boolean changed = false;

            if( localPlaylist != null && activity.cacheService != null )
            {
                // Read once per run: whether cached files may be used, and whether queued items
                // may start downloading.
                boolean cacheUsable = AudioCacheSettings.isCachingEnabled();
                boolean downloadAllowed = AudioCacheSettings.isPreloadEnabled();
                AudioItem currentItem;
                boolean current;
                CacheItem cacheItem;
                String fileName;

                if( activity.audioService != null )
                {
                    // current means the service plays this list. Otherwise currentItem is
                    // AudioItem.empty(), so matches always gets a non-null item to compare.
                    current = activity.playlist.isSameAs( activity.audioService.getPlaylist() );

                    if( current )
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.size();
                    // isCancelled is checked before every row, so a cancelled run stops between
                    // rows.
                    for( int count = 0; count < playlistSize && !isCancelled(); ++count )
                    {
                        AudioItem audioItem = activity.playlist.getItem( count );
                        if( audioItem != null )
                        {
                            fileName = audioItem.url;
                            boolean itemCurrent = audioItem.matches( currentItem );

                            if( activity.cacheService.containsItem( fileName ) )
                            {
                                cacheItem = activity.cacheService.getItem( fileName );
                                // A saved entry loses its flag when caching is off or its file is
                                // gone. Example: caching disabled and the entry saved gives
                                // setItemFlag(false), and the rows redraw.
                                if( cacheItem.saved )
                                {
                                    if( !( cacheUsable && activity.cacheFileExists( cacheItem.filePath ) ) )
                                    {
                                        activity.cacheService.setItemFlag( fileName, false );
                                        changed = true;
                                    }
                                }
                                else if( cacheItem.status == CacheItem.Status.DOWNLOADED )
                                {
                                    // A downloaded entry that isn't flagged gets the flag when its
                                    // file is usable and falls back to NONE otherwise; either way
                                    // the rows redraw.
                                    if( cacheUsable && activity.cacheFileExists( cacheItem.filePath ) )
                                    {
                                        activity.cacheService.setItemFlag( fileName, true );
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus( fileName, CacheItem.Status.NONE );
                                    }
                                    changed = true;
                                }

                                // The status comes from the entry fetched before the updates
                                // above.
                                CacheItem.Status cacheStatus = cacheItem.status;

                                // Queued downloadable, non-stream items start downloading when
                                // preload is on.
                                if( downloadAllowed && cacheStatus == CacheItem.Status.QUEUED )
                                {
                                    if( audioItem.isDownloadable() && !audioItem.trackType.isLiveStream() )
                                    {
                                        activity.cacheService.download( audioItem.url );
                                    }
                                }
                                else if( ( cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING ) && ( !current || !itemCurrent ) )
                                {
                                    activity.cacheService.setItemStatus( fileName, CacheItem.Status.STOPPED );
                                    changed = true;
                                }
                            }
                            // The service's current track in this list is marked STREAMING or
                            // PLAYING while playing, or PAUSED; a stopped player leaves its mark
                            // as it is.
                            if( current && itemCurrent )
                            {
                                if( activity.audioService.isPlaying() )
                                {
                                    if( activity.audioService.isStreaming() )
                                    {
                                        activity.cacheService.setItemStatus( fileName, CacheItem.Status.STREAMING );
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus( fileName, CacheItem.Status.PLAYING );
                                    }
                                    changed = true;
                                }
                                else if( activity.audioService.isPaused() )
                                {
                                    activity.cacheService.setItemStatus( fileName, CacheItem.Status.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the saved and downloaded checks run; rows needing no
                    // change skip the changed flag through continue.
                    int playlistSize = activity.playlist.size();
                    for( int count = 0; count < playlistSize && !isCancelled(); ++count)
                    {
                        AudioItem audioItem = activity.playlist.getItem( count );
                        if( audioItem != null )
                        {
                            fileName = audioItem.url;

                            if( activity.cacheService.containsItem( fileName ) )
                            {
                                cacheItem = activity.cacheService.getItem( fileName );
                                if( cacheItem.saved )
                                {
                                    if( cacheUsable && activity.cacheFileExists( cacheItem.filePath ) )
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag( fileName, false );
                                }
                                else if( cacheItem.status == CacheItem.Status.DOWNLOADED )
                                {
                                    if( cacheUsable && activity.cacheFileExists( cacheItem.filePath ) )
                                    {
                                        activity.cacheService.setItemFlag( fileName, true );
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus( fileName, CacheItem.Status.NONE );
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        /**
         * A cancelled run ends without a redraw.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute( Object obj )
        {
            Boolean returnVal = (Boolean)obj;

            // Redraws only for a run that wasn't cancelled and changed something.
            if( !isCancelled() && returnVal && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Takes the manager's answers: a loaded or expanded list replaces the activity's list, a
    // failed load starts an expansion, and an expansion error hides the progress.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            Playlist currentPlaylist;

            if( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before the list is replaced: true when a connected service has no list
                // or plays the old one, in which case the new list is handed to the service below.
                boolean sameList = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) );
                // The modes are read before the swap and written onto the new list, so the stored
                // choices override whatever the loaded file holds.
                Playlist.RepeatMode localRepeat = getRepeatMode();
                Playlist.ShuffleMode localShuffle = getShuffleMode();
                currentPlaylist = Audio606438_PlaylistManager.getCurrentPlaylist();
                if( currentPlaylist != null )
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = localRepeat;
                    playlist.shuffleMode = localShuffle;

                    syncServicePlaylist( playlist );

                    refreshAdapter();

                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // The loaded list, now carrying the current modes, is saved back.
                    savePlaylist();

                    if( sameList )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }

                    updatePlayerUI();
                    if( audioService != null && isCurrentPlaylist() )
                    {
                        // Update the UI based on the current state of the MediaPlayer
                        if( audioService.getState() == AudioService.AUDIO_STREAM_STATES.Paused )
                        {
                            if( blinker != null )
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No usable saved list, so the tracks are expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                boolean sameList = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) );
                Playlist.RepeatMode localRepeat = getRepeatMode();
                Playlist.ShuffleMode localShuffle = getShuffleMode();
                currentPlaylist = Audio606438_PlaylistManager.getCurrentPlaylist();
                if( currentPlaylist != null )
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = localRepeat;
                    playlist.shuffleMode = localShuffle;

                    syncServicePlaylist( playlist );

                    refreshAdapter();

                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // Unlike the loaded case, savePlaylist isn't called here; the expand intent
                    // already carried SAVE_AFTER_EXPANDING. The progress hides even when no list
                    // came back.
                    if( sameList )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if( !"com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                    && "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.Audio606438.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String status = intent.getStringExtra( "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.PlaylistManager.extra.STATUS" );
                if( status != null )
                {
                    // STATUS must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus newPlaylistStatus = PlaylistStatus.valueOf( status );
                    switch( newPlaylistStatus )
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Supplies audio_main as this activity's layout.
    @Override
    protected void setContentView()
    {
        // Set the content view
        setContentView(R.layout.audio_main);
    }

    // Audio606438StreamInfoCallback hands a live stream's statistics here, on the main thread. A
    // result without a song title, DownloadResult.empty() for a page that failed among them, marks
    // the stream in lastBadHtml so it isn't asked again; a null result counts as empty.
    void onDownloadResult( AudioItem track, DownloadResult result )
    {
        // The null check comes first, so getSongTitle is only called on a non-null result.
        if( result == null || result.getSongTitle().length() == 0 )
        {
            lastBadHtml = track.url;
        }
        showTrackInfo( track, result );
    }

    // The file-track fetch has reported: it is dropped together with pendingItem, so a state save
    // no longer records it.
    void dismissTrackInfoLookup()
    {
        infoTask = null;
        pendingItem = null;
    }

    // Audio606438TagInfoCallback and Audio606438TitleOnlyInfo call this once the trackInfo* fields
    // hold the new track: its info is shown from the top.
    void updateTagFields()
    {
        trackInfoScrollY = 0;
    }

    // Audio606438TagInfoCallback and Audio606438TitleOnlyInfo call this before
    // showDialog( TRACK_INFO_DIALOG ). onPrepareDialog fills the dialog from the trackInfo* fields,
    // so it needs nothing more here.
    void prepareTagDialog()
    {
    }
}
