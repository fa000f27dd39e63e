/*
 * Runs file downloads requested by start intents, keyed by source URI, so a request for a URI that
 * is already waiting or running is dropped. onStartCommand either cancels the matching
 * DownloadTask or creates and queues one. Each task fetches in the background, writes to a .part
 * file and then renames it onto the target. Tasks report through local broadcasts named after the
 * outcome, which carry the request's extras plus progress or error extras. A task leaves the
 * downloads map when it finishes or is cancelled, and the service stops itself once the map is
 * empty, using the newest start id.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, sending ACCEPT_HEADER as the Accept
 * header. A response whose MIME type is in UNACCEPTABLE_MIME_TYPES, or whose status is not 200, is
 * an error. Without OVERWRITE, a file already at TO_PATH is kept and reported as downloaded. The
 * file is written beside TO_PATH and renamed when complete, so TO_PATH only ever holds whole files.
 *
 * <p>Reports DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR
 * (ERROR_MESSAGE) as local broadcasts that carry the request's extras. The CANCEL action stops the
 * download of FROM_URI, whether it is waiting or running.
 */
public class FileDownloader extends Service {
    private static final String PREFIX =
            "com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.";
    /**
     * Progress broadcasts go out once per 32 KiB received. With full 8 KiB reads that is about one
     * every fourth read, plus a final one at the end.
     */
    private static final int PROGRESS_STEP = 32 * 1024;

    /** The downloads waiting or running, by URI; used on the main thread only. */
    private final Map<String, DownloadTask> downloads = new HashMap<>();
    /**
     * This is the newest start id, so stopSelf(lastStartId) stops the service only if no later
     * start request has arrived since.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSettings.init(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because clients reach this service only through start intents and
        // broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A null intent or a missing FROM_URI falls through to stopIfIdle, so a bare start does
        // not keep the service alive.
        String uri = intent == null ? null : intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
            DownloadTask running = downloads.get(uri);
            if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
                if (running != null) {
                    // cancel(false) does not interrupt the worker thread. The copy loop sees
                    // isCancelled() between reads and returns, and onCancelled then reports.
                    running.cancel(false);
                }
            } else if (running == null) {
                DownloadTask task = new DownloadTask(intent);
                downloads.put(uri, task);
                task.execute();
            }
        }
        // This runs after every command. When a task was just added the map is not empty, so the
        // service stays up.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    /**
     * The request's extras are put first, so progress or error extras with the same key overwrite
     * them.
     */
    private void broadcast(String result, Intent request, Intent extras) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Intent progress(long bytes, long total) {
        Intent extras = new Intent();
        extras.putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes);
        extras.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        return extras;
    }

    /** What a download ended with: null for done, else the error message. */
    private final class DownloadTask extends AsyncTask<Void, Void, String> {
        private final Intent request;
        private final String uri;
        private final String toPath;
        /**
         * Set only once the target holds a whole file, either kept or renamed. The finally block
         * and onCancelled read it after the worker thread wrote it, which is why it is volatile.
         */
        private volatile boolean done;

        DownloadTask(Intent request) {
            this.request = request;
            this.uri = request.getStringExtra(PREFIX + "extra.FROM_URI");
            String path = request.getStringExtra(PREFIX + "extra.TO_PATH");
            this.toPath = path == null ? "" : path;
        }

        @Override
        protected String doInBackground(Void... params) {
            // An empty or missing TO_PATH is reported as an error before any network work.
            if (toPath.length() == 0) {
                return "No file to download " + uri + " to";
            }
            File target = new File(toPath);
            // Keeping an existing file counts as success: done is set and DOWNLOADED is broadcast.
            if (!request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
                done = true;
                return null;
            }
            // Bytes go to toPath plus .part; for example, song.mp3 is written as song.mp3.part and
            // renamed only when complete.
            File part = new File(toPath + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
                if (accept != null && accept.length() > 0) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return "HTTP " + code + " for " + uri;
                }
                String type = connection.getContentType();
                // Keeps only the lower-case MIME type before any parameters, so Audio/MPEG;
                // charset=x becomes audio/mpeg and can match the refused list.
                type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> refused =
                        request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) {
                    return "Refused " + uri + ": its type " + type + " is not audio";
                }
                // This is -1 when the server sends no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                File folder = target.getParentFile();
                if (folder != null) {
                    folder.mkdirs();
                }
                // Sent only after the status and type checks pass, so an HTTP or type error is
                // never preceded by DOWNLOADING.
                broadcast("DOWNLOADING", request, progress(0, total));
                long bytes = 0;
                long reported = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    // A read of 0 also ends the loop, the same as end of stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (isCancelled()) {
                            // Returning mid-copy leaves done false, so the finally block deletes
                            // the partial file once the streams are closed.
                            return null;
                        }
                        out.write(buffer, 0, n);
                        bytes += n;
                        if (bytes - reported >= PROGRESS_STEP) {
                            reported = bytes;
                            broadcast("PROGRESS", request, progress(bytes, total));
                        }
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                // A final PROGRESS with the full byte count, because the 32 KiB step usually skips
                // the last bytes.
                broadcast("PROGRESS", request, progress(bytes, total));
                // The existing target is deleted first so the renamed .part file can take its
                // place, which matters when OVERWRITE replaces a file.
                target.delete();
                if (!part.renameTo(target)) {
                    return "Unable to write " + toPath;
                }
                done = true;
                return null;
            } catch (IOException | RuntimeException e) {
                return "Unable to download " + uri + ": " + e.getMessage();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Any path that did not complete the download removes the .part file, so errors
                // and cancellation leave no partial file beside the target.
                if (!done) {
                    part.delete();
                }
            }
        }

        @Override
        protected void onPostExecute(String error) {
            finish(error);
        }

        /** A download cancelled after its file was complete still counts as downloaded. */
        @Override
        protected void onCancelled(String error) {
            // Once cancel() was called, onCancelled runs instead of onPostExecute. It must
            // therefore do finish's work itself when the file was already complete.
            if (done) {
                finish(null);
            } else {
                downloads.remove(uri);
                broadcast("CANCELLED", request, null);
                stopIfIdle();
            }
        }

        private void finish(String error) {
            downloads.remove(uri);
            if (error == null) {
                broadcast("DOWNLOADED", request, null);
            } else {
                Intent extras = new Intent();
                extras.putExtra(PREFIX + "extra.ERROR_MESSAGE", error);
                broadcast("ERROR", request, extras);
            }
            // Runs last, after the map update, so the service stops only when no other download
            // remains.
            stopIfIdle();
        }
    }
}
