package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache index other than the current one: SET_DOWNLOADED
 * marks KEY downloaded at PATH in the index AUDIO_CACHE_FILENAME (the one in memory, else the
 * file) and writes that index. Broadcasts SAVED, CANCELLED (something missing) or ERROR with the
 * request's extras, AUTOPLAY and AUTOPLAY_INTENT among them. AudioCacheService starts it as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX =
            "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSettings.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "SAVED";
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())
                || isEmpty(filename) || isEmpty(key) || isEmpty(path)) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    File file = getFileStreamPath(filename);
                    cache = file.exists() ? AudioCacheLoader.read(file)
                            : new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
                cache.setPath(key, path);
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, cache);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
