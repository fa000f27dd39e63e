package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads the statistics page of a live stream's server, the classic Shoutcast v1 /7.html at the
 * stream URL's host and port, and parses it into a DownloadResult for its DownloadCallback.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, DownloadResult> {
    /**
     * A DownloadCallback that takes the whole report in one call: the statistics, or
     * DownloadResult.empty() when the server gave none.
     */
    public interface Listener extends DownloadHelper.DownloadCallback {
        void onShoutcastInfo(DownloadResult result);

        @Override
        default void onDownloaded(DownloadResult downloadResult) {
            onShoutcastInfo(downloadResult);
        }

        @Override
        default void onError(String url, int statusCode) {
            // DownloadResult.empty() follows.
        }
    }

    // The page is <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
    // UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>; the song title may itself hold commas.
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadHelper.DownloadCallback callback;
    private String url;
    private int error;

    public ShoutcastInfoTask(DownloadHelper.DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            page = DownloadHelper.download(
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            error = DownloadHelper.ERROR_DOWNLOAD;
            return DownloadResult.empty();
        }
        DownloadResult result = parse(page);
        if (result == DownloadResult.empty()) {
            error = DownloadHelper.ERROR_PARSE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (error != 0) {
            callback.onError(url, error);
        }
        callback.onDownloaded(result);
    }

    /** The statistics on a /7.html page; DownloadResult.empty() when the page holds none. */
    static DownloadResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return DownloadResult.empty();
        }
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            return DownloadResult.empty();
        }
        try {
            return new DownloadResult(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return DownloadResult.empty();
        }
    }
}
