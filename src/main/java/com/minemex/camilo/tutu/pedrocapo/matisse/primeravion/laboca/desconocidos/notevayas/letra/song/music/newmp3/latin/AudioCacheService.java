/*
 * Runs as an Android service that keeps one audio cache index in memory under a cache file name,
 * downloads tracks into it, and loads and saves it by starting separate loader, saver, downloader
 * and updater services. Requests arrive through the AudioCacheController methods or through
 * start-command actions. Results come back as local broadcasts to four inner receivers, which
 * update the current map and send the events on under the AudioCache.broadcast actions. A static
 * registry of maps by file name lets a map be reached by its name alone. The rest of the shared
 * state is the names of the load and save in flight, the set and count of downloads in progress
 * (the service stays in the foreground until the count reaches zero), and two timestamps that
 * decide whether a save is due; everything relies on onCreate having obtained the broadcast
 * manager and registered the receivers.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the controller calls by delegating to the current map. Each getter returns an empty
 * result ("" or an empty item) and each setter does nothing while there is no current map, which
 * is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
  /**
   * SharedPreferences file that records, for each cache file name, that a merge-and-delete load
   * found no file; an entry is stored as NOT_FOUND_PREF_PREFIX plus the name, e.g. "notfound_" +
   * "abc".
   */
  private final static String NOT_FOUND_PREF_KEY = "AudioCacheService";
  private final static String NOT_FOUND_PREF_PREFIX = "notfound_";

  /**
   * Optional outside listener; the status listener calls it after broadcasting, and only when it
   * is set.
   */
  private ItemStatusListener listener;
  /**
   * Obtained in onCreate; every broadcast this service sends and every receiver it registers goes
   * through it.
   */
  LocalBroadcastManager localBroadcastManager;
  /**
   * File name of the current map. It stays empty until the first switchToCache, and while it is
   * empty saveIfChanged does nothing, because startSaver ignores empty names.
   */
  private String currentKey = "";
  /**
   * A load to start once the save in flight ends: each saver result starts it and clears it, and
   * startLoader clears it when it loads the same name.
   */
  private String pendingKey = "";
  /**
   * URIs of downloads in progress. It is set back to null instead of being left empty, so the null
   * test in isPending doubles as the empty test.
   */
  private Set<String> pendingDownloads;
  /**
   * Downloads that entered the foreground and have not yet ended. Each tracked end lowers it, and
   * at zero the service leaves the foreground; it is clamped at zero so extra end events cannot
   * push it negative.
   */
  private int activeDownloads;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Name of the load in flight, or empty. startLoader skips a second request for the same name,
   * and loader results for other names are mostly ignored.
   */
  private String loadingFilename;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Name of the save in flight, or empty. Like loadingFilename, it blocks a duplicate request and
   * filters the saver's results.
   */
  private String savingFilename;

  /**
   * Obtained in onCreate and used both for the channel and for posting progress updates.
   */
  private NotificationManager notificationManager;
  /**
   * Created on first use by getNotificationBuilder and then reused for every download
   * notification.
   */
  private NotificationCompat.Builder notificationBuilder;

  // Time of the last change and of the last save; a save is due while the change is newer
  private long lastUpdateTime;
  private long lastSavedTime;
  // When the save in flight started: changes after it are not in that save
  private long savingTime;

  /**
   * Called by a map with the outcome of deleting an item's file: success is broadcast as DELETED
   * with the file name, and failure as ERROR with a formatted message. It is declared before
   * currentCache because that field's initializer hands it to the first map, and Java runs field
   * initializers in textual order.
   */
  private AudioCacheMap.CacheDeleteCallback deleteCallback = (key, filename, result) -> {
    if (result)
      broadcastDeleted(key, filename);
    else
      broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
  };

  /**
   * Starts with an unnamed map so items can be set before any cache file is chosen. Its status
   * listener is attached in onCreate, because statusListener is declared below and is still null
   * when this initializer runs.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(getCacheCapacity(), deleteCallback);

  // Broadcast status changes from the cache and pass them on to the listener
  private ItemStatusListener statusListener = (key, status) -> {
    // Any status change counts as an unsaved change, which makes hasChangesPending true until a
    // save that started later has finished.
    lastUpdateTime = System.currentTimeMillis();
    Intent intent = new Intent();
    intent.setAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status travels as its enum constant name, not as the enum value itself.
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.STATUS", status.name());
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILE", key);
    localBroadcastManager.sendBroadcast(intent);
    if (listener != null)
      listener.onItemStatusChanged(key, status);
  };

  /**
   * Capacity handed to every map this service creates.
   */
  static int getCacheCapacity()
  {
    return 1024;
  }

  /**
   * Maps by cache file name, shared by all instances of the service and created on first
   * registration. A ConcurrentHashMap allows reads and writes from different threads without extra
   * locking.
   */
  private static Map<String,AudioCacheMap> cacheMaps;

  /**
   * Registers a map under a name, or removes the name when the map is null; ConcurrentHashMap
   * rejects null values, so a null map has to become a removal. Empty or null names are ignored.
   */
  public static void registerCache(String key, AudioCacheMap cache)
  {
    if (key == null || key.length() <= 0) return;
    if (cacheMaps == null)
      cacheMaps = new ConcurrentHashMap<>();
    if (cache != null)
      cacheMaps.put(key, cache);
    else
      cacheMaps.remove(key);
  }

  /**
   * Returns null for an empty name, before any registration, or when nothing is registered under
   * the name.
   */
  public static AudioCacheMap getCache(String key)
  {
    if (key == null || key.length() <= 0) return null;
    if (cacheMaps == null) return null;
    return cacheMaps.get(key);
  }

  /**
   * Starts the saver service for a map and records it as the save in flight. The intent carries
   * only the file name, so the map is registered under that name just before. A request for the
   * name already being saved is dropped; its changes stay pending, because lastSavedTime only
   * moves when a save finishes.
   */
  private void startSaver(String key, AudioCacheMap cache)
  {
    if (key == null || key.length() <= 0 || cache == null)
      return;
    if (key.equals(savingFilename))
      return;
    Intent i = new Intent(this, AudioCacheSaver.class);
    AudioCacheService.registerCache(key, cache);
    i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILENAME", key);
    savingFilename = key;
    // Stamped before the saver starts, so any change made after this instant is newer than the
    // saved time that SAVED later records.
    savingTime = System.currentTimeMillis();
    // ContextCompat uses startForegroundService on Android O and later, and startService on
    // earlier versions.
    ContextCompat.startForegroundService(this, i);
  }

  /**
   * Starts the loader service for a file name unless that name is already loading; the result
   * arrives at AudioCacheLoaderReceiver.
   */
  final void startLoader(String key)
  {
    if (key == null || key.length() <= 0)
      return;
    if (key.equals(loadingFilename))
      return;
    Intent i = new Intent(this, AudioCacheLoader.class);
    i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILENAME", key);
    loadingFilename = key;
    startService(i);
    // A queued load for the same name is now redundant, so it is dropped.
    if (key.equals(pendingKey))
      pendingKey = "";
  }

  /**
   * Makes the map registered for key current, creating and loading one when none exists, and wires
   * this service's callbacks into it. With transfer, the items of the previous current map are
   * carried over. For example, if "a" is already registered, items set before the first selection
   * survive switching to "a", because they are merged into its map.
   */
  private void selectCache(String key, boolean transfer)
  {
    AudioCacheMap cache = AudioCacheService.getCache(key);
    if (cache == null)
    {
      // No map is registered for this key yet. A map is registered at once so later lookups find
      // it, and the file is loaded into it: with transfer the current map, so the items collected
      // before the first selection are kept, else an empty one.
      if (! transfer || currentCache == null)
        currentCache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
      currentCache.statusListener = statusListener;
      AudioCacheService.registerCache(key, currentCache);
      startLoader(key);
    }
    else
    {
      // The registered map gets this service's callbacks, so its status changes are broadcast and
      // counted as unsaved changes.
      cache.deleteCallback = deleteCallback;
      cache.statusListener = statusListener;
      // The identity check keeps a map from being merged into itself.
      if (transfer && currentCache != null && cache != currentCache)
        cache.mergeFrom(currentCache);
      currentCache = cache;
    }
    // currentKey is set only after the map is in place, so later saves and downloads are tagged
    // with the new name.
    currentKey = key;
  }

  /**
   * Records in private preferences that a file had nothing to merge; apply writes in the
   * background. mergeAndDelete checks this mark and then skips the file.
   */
  private static void markNotFound(Context context, String key)
  {
    if (key == null || key.length() <= 0) return;
    SharedPreferences prefs = context.getSharedPreferences(NOT_FOUND_PREF_KEY, Context.MODE_PRIVATE);
    if (prefs == null) return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) return;
    editor.putBoolean(NOT_FOUND_PREF_PREFIX + key, true);
    editor.apply();
  }

  /**
   * False for an empty name or for a name that was never marked.
   */
  private static boolean isMarkedNotFound(Context context, String key)
  {
    if (key == null || key.length() <= 0) return false;
    SharedPreferences prefs = context.getSharedPreferences(NOT_FOUND_PREF_KEY, Context.MODE_PRIVATE);
    if (prefs == null) return false;
    return prefs.getBoolean(NOT_FOUND_PREF_PREFIX + key, false);
  }

  /**
   * Saves the current map under currentKey only when a change is newer than the last finished
   * save.
   */
  private void saveIfChanged()
  {
    if (! hasChangesPending()) return;
    startSaver(currentKey, currentCache);
  }

  /**
   * Handles loader results. A result carrying MERGE_AND_DELETE comes from mergeAndDelete and folds
   * another file's items into the current map. Any other result counts only for the current key or
   * for the load in flight.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String key = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILENAME");
        if (key == null || key.length() <= 0) return;
        boolean mergeAndDelete = intent.getBooleanExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete)
        {
          boolean merged = false;
          // The current file is never merged into itself or deleted.
          if (! key.equals(currentKey))
          {
            // When no map is registered under the loaded name, nothing is merged, no file is
            // deleted and nothing is broadcast.
            AudioCacheMap cache = AudioCacheService.getCache(key);
            if (cache != null)
            {
              cache.deleteCallback = deleteCallback;
              cache.statusListener = statusListener;
              // The current map's items are merged into the loaded map. That map then replaces the
              // current one and is registered under the current name instead of the loaded one.
              if (cache != currentCache && currentCache != null) cache.mergeFrom(currentCache);
              currentCache = cache;
              AudioCacheService.registerCache(currentKey, currentCache);
              // getFileStreamPath resolves the name in the app's private files directory. The file
              // is deleted in the background, and the result of the deletion is ignored.
              File deleteFile = getFileStreamPath(key);
              final String deletePath = deleteFile.getAbsolutePath();
              if (deleteFile.exists())
                new FileDeleteTask(result->{}).execute(deletePath);
              // Marking the name keeps a later mergeAndDelete from loading it again, and removing
              // its registry entry leaves the merged map reachable only by currentKey.
              AudioCacheService.markNotFound(AudioCacheService.this, key);
              if (key != null && key.length() > 0 && AudioCacheService.cacheMaps != null)
                AudioCacheService.cacheMaps.remove(key);
              merged = true;
            }
          }
          if (merged)
          {
            // The merged items are not saved yet, so the change time moves forward to make
            // hasChangesPending true.
            lastUpdateTime = System.currentTimeMillis();
            broadcastLoaded(key);
          }
        }
        else if (key.equals(currentKey))
        {
          // If the load registered a different map under the key, the items collected while it was
          // loading are merged into that map and it becomes current. If it is the same map that
          // selectCache registered, it stays as it is.
          selectCache(key, true);
          if (key.equals(pendingKey)) pendingKey = "";
          lastUpdateTime = System.currentTimeMillis();
          broadcastLoaded(key);
          loadingFilename = "";
        }
        else if (key.equals(loadingFilename))
          loadingFilename = "";
      }
      else if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String key = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILENAME");
        // Only a cancellation of the load in flight is reported and clears the marker.
        if (key != null && key.equals(loadingFilename))
        {
          broadcastCancelled(key);
          loadingFilename = "";
        }
      }
      else if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String key = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.MERGE_AND_DELETE", false);
        // For a merge, the missing file is marked so mergeAndDelete does not ask for it again, and
        // no error is broadcast.
        if (mergeAndDelete)
        {
          if (key != null && key.length() > 0)
            AudioCacheService.markNotFound(AudioCacheService.this, key);
        }
        else if (key != null && key.equals(loadingFilename))
        {
          broadcastError();
          loadingFilename = "";
        }
      }
      else if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String key = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.MERGE_AND_DELETE", false);
        // Errors during a merge load are ignored without a mark, so a later mergeAndDelete will
        // try that file again.
        if (mergeAndDelete) return;
        if (key != null && key.equals(loadingFilename))
        {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  /**
   * Handles downloader events. A download counts as belonging to the current map when it was
   * started for the current cache file or when its URI is in the current map. For other downloads,
   * events only release pending tracking, and a finished one is forwarded to the updater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String audioCacheFilename = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUDIO_CACHE_FILENAME");
      // startDownload puts currentKey in this extra, so it matches for downloads started since the
      // current file was selected. Example: a download started under "a", then a switch to "b":
      // the value is false, and the event then depends on whether the map of "b" contains the URI.
      boolean matchingAudioCacheFilename = (audioCacheFilename != null && audioCacheFilename.equals(currentKey));
      if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (matchingAudioCacheFilename || currentCache.contains(fromUri))
          {
            String toPath = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TO_PATH");
            currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
            // The set keeps one entry per URI, so a URI already tracked by startDownload is not
            // added twice.
            trackPending(fromUri);
            broadcastDownloading(fromUri, toPath);
          }
        }
      }
      if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String key = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI");
        if (key != null && key.length() > 0)
        {
          if (matchingAudioCacheFilename || currentCache.contains(key))
          {
            String toPath = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TO_PATH");
            currentCache.setDownloaded(key, true);
            currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUTOPLAY", false);
            if (autoplay)
            {
              // The caller's PendingIntent is fired to start playback; if it has been cancelled,
              // the failure is ignored.
              PendingIntent pi = intent.getParcelableExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUTOPLAY_INTENT");
              if (pi != null)
              {
                try
                {
                  pi.send();
                }
                catch (PendingIntent.CanceledException err)
                {
                }
              }
            }
            // Computed before the pending entry is removed, because after the removal isPending
            // would be false and the count would not drop.
            boolean tracked = (matchingAudioCacheFilename || isPending(key));
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(key, toPath);
            // Only tracked downloads took part in activeDownloads. E.g. with two downloads
            // started, the first end takes the count from 2 to 1 and the service stays in the
            // foreground; the second takes it to 0, which saves pending changes and removes the
            // notification.
            if (tracked)
            {
              activeDownloads --;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveIfChanged();
                // stopForeground(true) also removes the progress notification.
                stopForeground(true);
              }
            }
          }
          // A download started under another cache file is also recorded in that file, even when
          // the current map holds the same URI and was already updated above.
          if (! matchingAudioCacheFilename)
          {
            // The download belongs to another cache file: let the updater record it there
            String toPath = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TO_PATH");
            if (audioCacheFilename != null && audioCacheFilename.length() > 0
                  && key != null && key.length() > 0
                  && toPath != null && toPath.length() > 0 )
            {
              // All original extras are copied, so the autoplay settings travel along; KEY and
              // PATH name the item and its downloaded file.
              Intent i = new Intent("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                          getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) i.putExtras(intent.getExtras());
              i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
              i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.KEY", key);
              i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, i);
            }
          }
        }
      }
      else if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fromUri = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (matchingAudioCacheFilename || currentCache.contains(fromUri))
          {
            // Byte counts arrive as longs and are cast to int for the progress bar.
            long progressBytes = intent.getLongExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TOTAL_BYTES", 0);
            String path = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TO_PATH");
            String filename = "";
            if (path != null)
            {
              // The file name is the part after the last '/' or, when there is none, after the
              // last '\'. For example, "/music/a.mp3" gives "a.mp3", and a path with no separator
              // is used whole.
              int slash = path.lastIndexOf('/');
              if (slash < 0) slash = path.lastIndexOf('\\');
              filename = (slash < 0 ? path : path.substring(slash + 1));
            }

            // The shared builder is updated in place and posted under the same id as the
            // foreground notification, so it replaces that notification.
            NotificationCompat.Builder builder =
                    getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false);
            Notification notification = builder.build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      else if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          // An event for a download that is not in this map only releases its pending entry, if it
          // has one.
          if (! matchingAudioCacheFilename && ! currentCache.contains(fromUri))
            releasePending(fromUri);
          else
          {
            currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
            // As with DOWNLOADED, tracking is read before the entry is removed, so the count drops
            // exactly once for a tracked download.
            boolean tracked = (matchingAudioCacheFilename || isPending(fromUri));
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            if (tracked)
            {
              activeDownloads --;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
      else if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (! matchingAudioCacheFilename && ! currentCache.contains(fromUri))
            releasePending(fromUri);
          else
          {
            currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
            String message = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.ERROR_MESSAGE");
            // The downloader's message is passed on when present; without one, a generic error is
            // sent.
            if (message != null && message.length() > 0)
              broadcastErrorMessage(message);
            else
              broadcastError();
            boolean tracked = (matchingAudioCacheFilename || isPending(fromUri));
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            if (tracked)
            {
              activeDownloads --;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles saver results, but only for the save in flight. Each outcome clears that save and then
   * starts a queued load, so a queued load waits for the save to end.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String filename = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILENAME");
        // Results are only acted on for the save in flight. The saved time is when that save
        // started, so changes made while it ran are still pending.
        if (filename != null && filename.equals(savingFilename))
        {
          // Only a successful save moves lastSavedTime, and it moves to the time the save started,
          // not the time it finished.
          lastSavedTime = savingTime;
          broadcastSaved(filename);
          savingFilename = "";
          if (pendingKey != null && pendingKey.length() > 0)
          {
            startLoader(pendingKey);
            pendingKey = "";
          }
        }
      }
      else if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename))
        {
          // A cancelled or failed save leaves lastSavedTime unchanged, so its changes stay pending
          // for the next saveIfChanged.
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingKey != null && pendingKey.length() > 0)
          {
            startLoader(pendingKey);
            pendingKey = "";
          }
        }
      }
      else if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename))
        {
          broadcastError();
          savingFilename = "";
          if (pendingKey != null && pendingKey.length() > 0)
          {
            startLoader(pendingKey);
            pendingKey = "";
          }
        }
      }
    }
  }

  /**
   * Handles the updater's results after a download has been recorded in another cache file. Only
   * downloads still pending here affect the count; every successful record is broadcast as
   * DOWNLOADED.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String key = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.KEY");
        if (key == null || key.length() <= 0) return;
        String path = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.PATH");
        boolean autoplay = intent.getBooleanExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUTOPLAY", false);
        if (autoplay)
        {
          PendingIntent pi = intent.getParcelableExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUTOPLAY_INTENT");
          if (pi != null)
          {
            try
            {
              pi.send();
            }
            catch (PendingIntent.CanceledException err)
            {
            }
          }
        }
        // When the current map does not hold the URI, the downloader's DOWNLOADED event left its
        // pending entry in place; the entry is released here, once the other file has recorded the
        // download.
        if (isPending(key))
        {
          if (pendingDownloads != null)
          {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          broadcastDownloaded(key, path);
          downloadEnded();
        }
        else
        {
          broadcastDownloaded(key, path);
        }
      }
      else if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String key = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.KEY");
        // A record that was cancelled or failed still ends the download for counting, but only
        // while it is pending here.
        if (key != null && key.length() > 0 && isPending(key))
        {
          if (pendingDownloads != null)
          {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          activeDownloads --;
          if (activeDownloads <= 0)
          {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
      else if ("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String key = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key))
        {
          if (pendingDownloads != null)
          {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          activeDownloads --;
          if (activeDownloads <= 0)
          {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind returns a new CacheBinder wrapping this service.
    return new CacheBinder<>(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The cache's static helpers (its folder, the network check) take no context: this hands it over.
    AudioCacheSettings.init(this);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only on Android O and later. The id here must match the one
    // given to the notification builder in getNotificationBuilder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      final String channelId = "audio_cache";
      final String channelName = getString(R.string.audio_manager_notification_channel);
      final NotificationChannel chan =
              new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
      chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      chan.setShowBadge(false);
      chan.enableLights(false);
      chan.enableVibration(false);
      notificationManager.createNotificationChannel(chan);
    }

    // The field initializer has normally made a map already. The shared EMPTY map is replaced, so
    // writes do not go to it.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
      currentCache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
    // Attached here because statusListener was still null when the field initializer created the
    // map.
    currentCache.statusListener = statusListener;

    // Each receiver is created and registered once, with a filter listing the actions its
    // onReceive handles.
    if (downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // A fresh registration starts with no save in flight.
        savingFilename = "";
      }
    }

    if (loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        // A fresh registration starts with no load in flight.
        loadingFilename = "";
      }
    }

    if (updaterReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onDestroy()
  {
    // Receivers are removed first, so results arriving later are not handled by a service that is
    // going away.
    if (downloaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver=null;
      loadingFilename="";
    }
    if (updaterReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Pending changes are saved while currentCache is still set, since startSaver needs it. The
    // map stays in the registry, so it is then detached from this service's callbacks.
    saveIfChanged();
    if (currentCache != null)
    {
      currentCache.statusListener = null;
      currentCache.deleteCallback = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall
    // back to currentKey when no file name is given.
    String action = intent.getAction();
    if (action.equals("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.action.START")) { }
    else if (action.equals("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.action.SAVE_CACHE"))
    {
      String key = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILENAME");
      if ((key == null || key.length() == 0)
          && (currentKey != null) && (currentKey.length() > 0))
        key = currentKey;
      boolean onlyIfChanged = intent.getBooleanExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.ONLY_IF_CHANGED", false);
      // ONLY_IF_CHANGED skips the save when nothing has changed since the last finished one. The
      // current map is saved under the given name even when that name differs from currentKey.
      if (! onlyIfChanged || hasChangesPending())
        saveToCache(key);
    }
    else if (action.equals("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.action.LOAD_CACHE"))
    {
      String key = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILENAME");
      if ((key == null || key.length() == 0)
            && (currentKey != null) && (currentKey.length() > 0))
        key = currentKey;
      startLoader(key);
    }
    else if (action.equals("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.action.SET_ITEM")) { }
    else if (action.equals("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.action.DOWNLOAD"))
    {
      String fromUri = intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUTOPLAY", false);
      PendingIntent pi = intent.getParcelableExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUTOPLAY_INTENT");
      startDownload(fromUri, overwrite, autoplay, pi);
    }
    else if (action.equals("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.action.DELETE"))
    {
      deleteItem(intent.getStringExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI"));
    }
    // With START_NOT_STICKY, the system does not restart a killed service unless new start
    // requests are pending.
    return Service.START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true makes the system call onRebind when clients bind again.
    return true;
  }

  /**
   * Re-selecting the current name does nothing. The first selection carries over the items
   * collected so far. Switching away from a named file first registers and saves the current map
   * under its own name, then selects the new file with its registered map or a fresh one.
   */
  @Override
  public void switchToCache(final String key)
  {
    if (key.length() <= 0)
      return;
    if (currentCache != null)
    {
      if (key.equals(currentKey)) return;
      if (currentKey == null || currentKey.length() <= 0)
      {
        selectCache(key, true);
        return;
      }
      flushCurrent();
    }
    selectCache(key, false);
  }

  /**
   * Saves the current map under any given name, whether or not it is currentKey.
   */
  private void saveToCache(String key)
  {
    startSaver(key, currentCache);
  }

  @Override
  public String getCacheDirectory()
  {
    return (currentCache==null ? "" : currentCache.getDirectory());
  }

  /**
   * Both times start at 0, so nothing is pending before the first change. E.g. a change at 1000
   * and a save started at 1200 leave lastSavedTime at 1200, so nothing is pending; a change at
   * 1300 during that save gives 1300 > 1200, so it is still pending.
   */
  private boolean hasChangesPending()
  {
    return (lastUpdateTime > lastSavedTime);
  }

  /**
   * Forwarded to the current map, and ignored when there is none.
   */
  @Override
  public void setItemFlag(String url, boolean downloaded)
  {
    if (currentCache != null)
      currentCache.setDownloaded(url, downloaded);
  }

  @Override
  public void setItemStatus(String key, CacheItem.Status status)
  {
    if (currentCache != null)
      currentCache.setStatus(key, status);
  }

  @Override
  public void setItemProgress(String key, int progress)
  {
    if (currentCache != null)
      currentCache.setProgress(key, progress);
  }

  @Override
  public void setItemProgressStatus(String key, int progress, CacheItem.Status status)
  {
    if (currentCache != null)
      currentCache.setProgressAndStatus(key, progress, status);
  }

  @Override
  public CacheItem getItem(String key)
  {
    // Without a current map, an empty item is returned instead of null.
    return (currentCache==null ? CacheItem.empty() : currentCache.getItem(key));
  }

  @Override
  public boolean containsItem(String key)
  {
    return (currentCache != null && currentCache.contains(key));
  }

  @Override
  public boolean isDownloaded(String key)
  {
    return (currentCache != null && currentCache.isDownloaded(key));
  }

  @Override
  public String getItemPath(String key)
  {
    return (currentCache==null ? "" : currentCache.getPath(key));
  }

  @Override
  public String getItemSavePath(String key)
  {
    return (currentCache==null ? "" : currentCache.getSavePath(key));
  }

  /**
   * Registers the current map under its own name before saving, so it can still be found by that
   * name after currentCache points elsewhere.
   */
  private void flushCurrent()
  {
    registerCache(currentKey, currentCache);
    saveToCache(currentKey);
  }

  /**
   * The set is created on first use, so pendingDownloads is null whenever nothing is pending.
   */
  private void trackPending(String key)
  {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(key);
  }

  final boolean isPending(String key)
  {
    // Null-safe on both the set and the key, so callers can test any URI.
    return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
  }

  @Override
  public boolean download(String fromUri)
  {
    return startDownload(fromUri, false, false, null);
  }

  /**
   * Every call raises the active count by one; each tracked end lowers it again.
   */
  private void showForegroundNotification(Notification notification)
  {
    activeDownloads ++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Returns true when the download was started, already in progress, or not needed because the
   * file is cached. Returns false for a missing map or URI, or when the network is unavailable.
   */
  @Override
  public boolean startDownload(String fromUri, boolean overwrite,
                               boolean autoplay, PendingIntent autoplayIntent)
  {
    // A URI already in progress returns true without a second downloader request or a second count
    // increase.
    if (isPending(fromUri))
      return true;
    if (currentCache != null && fromUri != null && fromUri.length() > 0)
    {
      // A flagged item counts as cached only while its file still exists; otherwise it is
      // downloaded again.
      if(!overwrite && currentCache.isDownloaded(fromUri))
      {
        final String path = currentCache.getPath(fromUri);
        if(new File(path).exists())
        {
          currentCache.setStatus(fromUri, CacheItem.Status.READY);
          broadcastAlreadyInCache(fromUri, path);
          return true;
        }
      }
    }
    else
    {
      return false;
    }
    if (! NetworkUtil.isAvailable())
    {
      return false;
    }
    // Entering the foreground raises activeDownloads before the downloader starts. The matching
    // decrement comes from the downloader's DOWNLOADED, CANCELLED or ERROR event, or from the
    // updater's result.
    showForegroundNotification(getNotificationBuilder().setContentText("").build());
    currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
    File dir = new File(currentCache.getDirectory());
    // mkdirs' result is not checked; an existing directory is fine.
    dir.mkdirs();
    final String toPath = currentCache.createPath(fromUri);
    currentCache.setPath(fromUri, toPath);
    Intent i = new Intent(this, FileDownloader.class);
    i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI", fromUri);
    i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TO_PATH", currentCache.getPath(fromUri));
    i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.ACCEPT_HEADER", "audio/*");
    i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUTOPLAY", autoplay);
    // currentKey tags the download, so the receiver can later tell whether it belongs to the
    // current file.
    i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUDIO_CACHE_FILENAME", currentKey);
    i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null)
      i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUTOPLAY_INTENT", autoplayIntent);
    i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.OVERWRITE", overwrite);
    ArrayList<String> denyList = new ArrayList<>();
    denyList.add("text/html");
    i.putStringArrayListExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.UNACCEPTABLE_MIME_TYPES", denyList);
    startService(i);
    // Tracked after the request is sent; the downloader's DOWNLOADING event adds the same URI
    // again without effect.
    trackPending(fromUri);
    return true;
  }

  /**
   * Sends a cancel only for items that are queued or downloading. The outcome returns as a
   * downloader CANCELLED event, which updates the status and the count.
   */
  @Override
  public void cancelDownload(final String key)
  {
    if (currentCache == null) return;
    if (key == null || key.length() <= 0) return;
    CacheItem.Status status = currentCache.getStatus(key);
    if (status == CacheItem.Status.QUEUED
            || status == CacheItem.Status.DOWNLOADING)
    {
      Intent i = new Intent("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.FileDownloader.action.CANCEL",
              null, getApplicationContext(), FileDownloader.class);
      i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI", key);
      i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TIMESTAMP", System.currentTimeMillis());
      i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.AUDIO_CACHE_FILENAME", currentKey);
      startService(i);
    }
  }

  @Override
  public boolean deleteItem(String key)
  {
    // Returns false and does nothing when there is no map or key, or when the item is not flagged
    // downloaded.
    if (currentCache != null && key != null && key.length() > 0
        && currentCache.isDownloaded(key))
    {
      final String path = currentCache.getPath(key);
      // With an empty path the call still returns true, without changing the item.
      if(path != null && path.length() > 0)
      {
        // The file is deleted in the background, and the flag and status change only if the
        // deletion succeeds.
        if (new File(path).exists())
        {
          new FileDeleteTask(result->{
            if(result)
            {
              currentCache.setDownloaded(key, false);
              currentCache.setStatus(key, CacheItem.Status.READY);
              broadcastDeleted(key, path);
            }
            else
            {
              broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
          }).execute(path);
        }
        else
        {
          // A missing file is treated as already deleted, without a DELETED broadcast.
          currentCache.setDownloaded(key, false);
          currentCache.setStatus(key, CacheItem.Status.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Asks the loader to load another cache file so it can be merged into the current map;
   * AudioCacheLoaderReceiver does the merge and the delete. Skipped for an empty name, for a name
   * marked not found, and for the current file.
   */
  @Override
  public void mergeAndDelete(String key)
  {
    if (key.length() <= 0) return;
    if (isMarkedNotFound(this, key)) return;
    if (key.equals(currentKey)) return;
    Intent i = new Intent(this, AudioCacheLoader.class);
    i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILENAME", key);
    i.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.MERGE_AND_DELETE", true);
    startService(i);
  }

  /**
   * Created once and shared. Callers set the content text on this same instance, so a progress
   * update also changes the text of later notifications until it is set again.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if(notificationBuilder==null)
    {
      notificationBuilder = new NotificationCompat.Builder(
              getApplicationContext(),
              "audio_cache"
      )
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * These helpers send the events on to AudioCache listeners: item events carry the item key in
   * FROM_URI, and cache-file events carry the name in FILENAME.
   */
  final void broadcastLoaded(String key)
  {
    Intent intent = new Intent();
    intent.setAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILENAME", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloading(String key, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI", key);
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String key, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI", key);
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(String key, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI", key);
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String key, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FROM_URI", key);
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastSaved(String key)
  {
    Intent intent = new Intent();
    intent.setAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILENAME", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String key)
  {
    Intent intent = new Intent();
    intent.setAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILENAME", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * An error without detail: the FILE extra is sent empty.
   */
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String errorMessage)
  {
    Intent intent = new Intent();
    intent.setAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The downloader's message is sent in the FILE extra
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILE", errorMessage);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Unlike the one-argument form, FILE carries the item key here and the message goes in
   * ERROR_MESSAGE.
   */
  final void broadcastErrorMessage(String key, String errorMessage)
  {
    Intent intent = new Intent();
    intent.setAction("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.extra.FILE", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * A download for another cache file has ended here without a result to record: only its
   * pending entry and active count are released.
   */
  private void releasePending(String key)
  {
    if (isPending(key))
    {
      pendingDownloads.remove(key);
      if (pendingDownloads.isEmpty())
        pendingDownloads = null;
      downloadEnded();
    }
  }

  /**
   * Shared end-of-download step: one less active download, and at zero pending changes are saved
   * and the notification is removed. E.g. a stray end with the count at 0 gives -1, which is
   * clamped back to 0, so the next download starts counting from 1.
   */
  private void downloadEnded()
  {
    activeDownloads--;
    if (activeDownloads<=0)
    {
      activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }



  /**
   * A cached file's name resolved in the cache directory. A path that is already absolute is
   * returned as it is.
   */
  @Override
  public String getCacheFilePath(String fileName)
  {
    if (new File(fileName).isAbsolute())
      return fileName;
    return new File(getCacheDirectory(), fileName).getPath();
  }

  /**
   * Keeps the track's playback position in its cache item, which is then saved with the index.
   */
  @Override
  public void setPlaybackPosition(String key, int position)
  {
    if (currentCache == null || key == null || key.length() <= 0)
      return;
    currentCache.setPosition(key, position);
    // Marks an unsaved change directly, so hasChangesPending reports it and the position is
    // written with the next save.
    lastUpdateTime = System.currentTimeMillis();
  }
}
