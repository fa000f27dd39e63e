/*
 * Runs playlist work on a background queue: loading a playlist file, adding tracks from resource
 * string arrays to the current playlist, and saving a playlist to a file. Each step writes its
 * status both to the volatile field and to private shared preferences, so other components can
 * query progress through the static helpers without holding this instance. Results go out as local
 * broadcasts, and loads and expansions also notify AudioService. The loaded or expanded playlist
 * is kept in a static field that outlives the service. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, while a queued job may still be running on the worker
 * thread.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Audio606382_PlaylistManager extends IntentService {
	
	/**
	 * Prefixes every action, extra key and broadcast action used here, so senders and receivers
	 * must build their strings from this same value.
	 */
	private static final String PACKAGE_NAME = "com.exampleapp.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin";
	
	/**
	 * Name of the preferences file that holds the single "STATUS" entry.
	 */
	private static final String STATUS_PREFS_FILENAME = PACKAGE_NAME + ".Audio606382.PlaylistManager";
	
	// special broadcaster that doesn't send Intents outside our app
	private LocalBroadcastManager broadcaster;
			
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// to signal that the user canceled loading/expansion
	private volatile boolean cancelled;
	
	// overall status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist survives the service being destroyed between intents; it is replaced
	 * only after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio606382_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio606382_PlaylistManager");
	}
	
	// create load intent
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(PACKAGE_NAME + ".Audio606382.PlaylistManager.action.LOAD", 
				null, context, Audio606382_PlaylistManager.class);
		// Only the filename is set here; onHandleIntent reads the same key.
		loadIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", filename);
		// 0 ==> no maximum age check
		loadIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	// load the playlist file
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null when loading is cancelled or fails, the file is stale, or an exception is
		// thrown. On cancel the status is left as the caller set it; a failure is ERROR_LOADING.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus newStatus;
			try {
				// The current time is taken before open, so a file modified during the open gives
				// a negative age and counts as stale below.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
					if (playlistLoader.hasError()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long lastModifiedAge = now - playlistLoader.lastModified;
				// With a limit of 5,000 ms, now at 10,000 and lastModified at 4,000, the age is
				// 6,000 and the file is STALE; a limit of 0 or less skips the check.
				if (maxAgeMillis > 0 && (lastModifiedAge < 0 || lastModifiedAge > maxAgeMillis)) {
					updateStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Status becomes FRESH only after read returns without throwing.
				playlist = playlistLoader.read(this);
				updateStatus(PlaylistStatus.FRESH);
				return playlist;
			} catch (java.io.FileNotFoundException ex) {
				// Checked before IOException because FileNotFoundException is its subclass;
				// reversing the order would report a missing file as ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			updateStatus(newStatus);
		}
		return playlist;
	}
	
	// queries preferences for status
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		android.content.SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_FILENAME, Context.MODE_PRIVATE);
		// A missing key or preferences object reads as UNKNOWN.
		return (prefs != null && prefs.contains("STATUS")) 
			? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
			: PlaylistStatus.UNKNOWN; 
	}
	
	public static String getPrefix() {
		return STATUS_PREFS_FILENAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// saves a playlist to a file
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true so that a null playlist or a null or empty filename falls through to the
		// error branch and reports ERROR_SAVING.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);	
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				// A SAVED broadcast is sent only if write completes without an IOException.
				playlistLoader.write(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				error = false;
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		if (error) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}
	
	// update and record status
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The preference copy is what readStatus and the static is* checks see, so both must be
		// updated together.
		storeStatus("STATUS", newStatus);
	}
    
    // broadcast save playlist result to listeners
    private void broadcastPlaylistSaved(String filename) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PACKAGE_NAME + ".Audio606382.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
    }

    // store status in preferences
    private void storeStatus(String key, PlaylistStatus status) {
    	// Same file and key that readStatus reads.
    	android.content.SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_FILENAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		android.content.SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so a readStatus call made right after this returns
    			// sees the new value.
    			editor.commit();
    		}
		} 
    }
    
    // broadcast appropriate error result to listeners
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PACKAGE_NAME + ".Audio606382.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Sends whatever status was set last, so callers set the error status before calling this.
    	broadcastIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
		broadcaster.sendBroadcast(broadcastIntent);
    }
     
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
    	// Reads the stored status, not the field, so it works from any component with a
    	// ContextWrapper.
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// called before first intent is handled
	@Override
	public void onCreate() {
		super.onCreate();
		 // special broadcaster that doesn't send Intents outside our app
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// don't try to cancel saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null && 
				(playlistLoader.isReading() || playlistLoader.isWriting())) {
			// Cancellation is signalled by setting the loader's action field rather than by
			// calling a method.
			playlistLoader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
		}
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
	   		playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	// called by android to handle the intents we queue
	@Override
    protected void onHandleIntent(Intent intent) {
    	
        if (intent != null) {
            final String action = intent.getAction();
            
            // we got a load instruction...
            if ((PACKAGE_NAME + ".Audio606382.PlaylistManager.action.LOAD").equals(action)) {
				// Marked LOADING before the filename is checked, so an empty filename passes
				// briefly through LOADING before ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME");
            	// Used only when the extra is missing: 24 × 60 × 60 × 1000 = 86,400,000 ms, one
            	// day; createLoadIntent always puts 0, which turns the check off.
            	long maxAgeMillis = intent.getLongExtra(PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
            	Playlist playlist = null;
			
            	if (filename != null && !"".equals(filename)) {
            		playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			
            	// check if loading or expanding was cancelled
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
               
				// A null result here means loadPlaylist failed without being cancelled.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PACKAGE_NAME + ".Audio606382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
				else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PACKAGE_NAME + ".Audio606382.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before AudioService is notified and the broadcast is sent, so
						// either of them can read the new playlist through getCurrentPlaylist.
						currentPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						broadcastIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
            }
			
            // expand the current playlist with the tracks from the given resource arrays
            else if ((PACKAGE_NAME + ".Audio606382.PlaylistManager.action.EXPAND").equals(action)) {	
				updateStatus(PlaylistStatus.EXPANDING);
				boolean error = false;
				boolean save = false;
				String filename = "";
				String basePlaylistId = null;
				// Expansion always builds on the static current playlist; without one the job ends
				// as ERROR_EXPANDING.
				Playlist basePlaylist = currentPlaylist;
				Playlist playlist = null;
				if (basePlaylist == null) {
					error = true;
				} else {
					basePlaylistId = basePlaylist.id;
					// Each extra defaults to 0 when absent and is passed straight to
					// getStringArray.
					int filesResId = intent.getIntExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME");
					// A null filename gives true for the first part, so save then depends only on
					// the boolean extra; savePlaylist turns a null filename into ERROR_SAVING.
					save = (!("".equals(filename)) && intent.getBooleanExtra(PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The new playlist keeps the base playlist's id and title, and the
								// fields copied below carry over its other metadata.
								playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									playlistExpander.description = basePlaylist.description;
									playlistExpander.info = basePlaylist.info;
									playlistExpander.author = basePlaylist.author;
									playlistExpander.image = basePlaylist.image;
									playlistExpander.folder = basePlaylist.folder;
									playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
				}
				
				// The basePlaylist null check keeps basePlaylist.id from being read when no
				// playlist was loaded.
				if (basePlaylist != null && playlistExpander != null && playlistExpander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				
				if (playlist == null) {
					error = true;
				} 
				
				if (error) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}
				
				// Reached only with a non-null playlist, so the later null check always passes.
				updateStatus(PlaylistStatus.EXPANDED);
				// The listener receives the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);
			
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PACKAGE_NAME + ".Audio606382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Unlike loading, the static playlist is replaced after AudioService is
					// notified.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
				// Saving happens on this same worker call, after the EXPANDED broadcast, so
				// listeners see the expansion before SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
				}
            }
			
			// save the current playlist
            else if ((PACKAGE_NAME + ".Audio606382.PlaylistManager.action.SAVE").equals(action)) {
				// Set here as well as in savePlaylist, so invalid input still goes from SAVING to
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME"); 
				savePlaylist(currentPlaylist, filename);
            }
			
			// cancelling is handled in onStartCommand
            else if ((PACKAGE_NAME + ".Audio606382.PlaylistManager.action.CANCEL").equals(action)) {
            }
        }
    }
	
	// handles CANCEL right away, before the queued intents
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			if ((PACKAGE_NAME + ".Audio606382.PlaylistManager.action.CANCEL").equals(intent.getAction())) {
				// The flag is never cleared in this class; stopSelf below ends the instance that
				// holds it.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancel signals for
				// any work still running.
				stopSelf();
			}
		}
        // The CANCEL intent is still queued, and onHandleIntent ignores it when it reaches the
        // front of the queue.
        return super.onStartCommand(intent, flags, startId);
    }
}
