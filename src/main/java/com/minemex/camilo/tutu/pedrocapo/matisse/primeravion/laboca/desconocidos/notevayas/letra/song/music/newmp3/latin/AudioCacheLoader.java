/*
 * Reads the index file named by FILENAME as UTF-8 JSON, builds an AudioCacheMap sized by
 * AudioCacheService.getCacheCapacity, and registers it with AudioCacheService. Whatever happens,
 * one local broadcast reports the outcome. The static read is also used by AudioCacheUpdater when
 * the index it needs is not in memory.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index FILENAME from the app's files, registers it with AudioCacheService under
 * that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE
 * passed back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX =
            "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache's static helpers take no context, so it is handed over before any intent is
        // handled. Without it, AudioCacheSettings.getCacheDirectory returns "" and the map's path
        // methods return "".
        AudioCacheSettings.init(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        // A null or empty name is reported as FILE_NOT_FOUND without looking in the app's files.
        File file = filename == null || filename.length() == 0 ? null : getFileStreamPath(filename);
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, read(file));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        // The result picks the action, for example PREFIX + "AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        // MERGE_AND_DELETE is passed back unchanged, defaulting to false, so the receiver knows
        // whether this load was meant for a merge.
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap read(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // fromJson adds entries through put, so a file holding more items than the capacity keeps
        // only the last ones read. With a capacity of 0, the map stays empty.
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")),
                AudioCacheService.getCacheCapacity());
    }
}
