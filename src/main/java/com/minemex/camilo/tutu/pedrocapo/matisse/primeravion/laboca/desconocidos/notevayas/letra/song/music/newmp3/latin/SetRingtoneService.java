package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track (a bundled asset or
 * a cached download) is copied to the shared folder of its type, registered in the media store
 * as that kind of sound and made the default for the type. The answer is a local RINGTONE_SET
 * broadcast, or ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.SetRingtoneService.";
    // Extras received: the AudioItem, the playlist's asset folder (may be empty) and the
    // RingtoneManager type (TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    // Broadcasts sent. Both carry RINGTONE_TYPE; RINGTONE_SET also carries the media store uri in
    // RINGTONE_URI, ERROR the reason in ERROR_MESSAGE.
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(ACTION_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a SecurityException when the settings can't be written.
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String typeName = getTypeName(type);
        if (item == null) {
            throw new IOException(getString(R.string.error_could_not_get_selected_item));
        }
        if (item.trackType.isLiveStream()) {
            throw new IOException(getString(R.string.unable_to_set_live_stream, typeName));
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException(getString(R.string.unable_to_set_no_external_storage, typeName));
        }
        String directory = getDirectory(type);
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = typeName + ".mp3";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri;
        String selection;
        String[] selectionArgs;
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store refuses DATA. It places the file under the type's
            // shared folder itself, and the file is written through the row's uri.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                    + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            selectionArgs = new String[]{directory + "/", name};
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
                throw new IOException(getString(R.string.unable_to_set_no_external_storage, typeName));
            }
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[]{file.getAbsolutePath()};
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        try (InputStream input = openTrack(item, folder)) {
            // A file set before keeps its row, so setting it again adds no duplicate.
            Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                    selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                        resolver.update(uri, values, null, null);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (uri == null) {
                uri = resolver.insert(contentUri, values);
            }
            if (uri == null) {
                throw new IOException("The media store did not register " + name);
            }
            try (OutputStream output = file != null ? new FileOutputStream(file)
                    : resolver.openOutputStream(uri, "wt")) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /**
     * An asset is named folder + "/" + url when the folder is set, else url. Any other track must
     * have been downloaded: its file is in the shared audio cache.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String assetName = item.url;
            if (folder != null && folder.length() > 0) {
                assetName = folder + "/" + item.url;
            }
            return getAssets().open(assetName);
        }
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED);
        String path = cache == null ? "" : cache.getDownloadedPath(item.url);
        if (path.length() > 0) {
            return new FileInputStream(path);
        }
        throw new IOException("The track has not been downloaded: " + item.url);
    }

    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
