/*
 * Writes a registered cache index to disk from a queued worker thread and reports the result by
 * local broadcast. onStartCommand promotes the service to the foreground before IntentService
 * queues the intent, so the foreground notification is already up while onHandleIntent writes. The
 * static write and showForeground are shared with AudioCacheUpdater, which reuses the same
 * write-then-rename and the same "audio_cache" channel.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache index registered under FILENAME (AudioCacheService.registerCache) to that file
 * in the app's files, and broadcasts SAVED, CANCELLED (nothing registered) or ERROR with FILENAME.
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX =
            "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSettings.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start request, before the intent is queued. A service launched as a
        // foreground service must call startForeground promptly.
        showForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent == null ? null : intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        if (cache == null) {
            result = "CANCELLED";
        } else {
            try {
                // toJson is synchronized on the map, so the written index is a consistent state
                // even while other threads keep updating items.
                write(this, filename, cache);
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Writes the index to a temporary file first, so a failed write leaves the old file whole. */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        File target = context.getFileStreamPath(filename);
        // The temporary file sits beside the target in the same folder, so the rename below stays
        // within one directory.
        File temp = new File(target.getPath() + ".tmp");
        // The whole index is serialized before any file is opened, so a JSONException leaves
        // neither a temporary file nor a changed target.
        byte[] bytes = cache.toJson().toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
        }
        // If the rename fails, the temporary file is removed and the IOException becomes an ERROR
        // broadcast in onHandleIntent, leaving the previous index file as it was.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Unable to write " + target);
        }
    }

    /** The notification the cache's helper services show while they run in the foreground. */
    static void showForeground(Service service, int id) {
        String title = service.getString(R.string.audio_manager_notification_channel);
        // Notification channels exist only from Android O. The channel id "audio_cache" is fixed,
        // so every start creates the same channel again rather than adding a new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel =
                    new NotificationChannel("audio_cache", title, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        // The builder's channel id must match the channel created above; IMPORTANCE_LOW, ongoing
        // and no timestamp keep the notification quiet and impossible to swipe away while the
        // service runs.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(title)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }
}
