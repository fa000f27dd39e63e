package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/** Downloads a small text page, such as a stream server's statistics page. */
public class DownloadHelper {
    /** onError code: the page could not be downloaded. */
    public static final int ERROR_DOWNLOAD = -1;
    /** onError code: the page was downloaded but holds no result. */
    public static final int ERROR_PARSE = -3;

    // Pages are short; a server that sends on and on is sending something else, such as audio.
    private static final int MAX_CHARS = 16384;
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Hears how a download ended: onDownloaded always comes last, with DownloadResult.empty() when
     * there is no result, and onError(url, code) comes first in that case to tell why.
     */
    public interface DownloadCallback {
        void onDownloaded(DownloadResult downloadResult);

        void onError(String url, int statusCode);
    }

    /**
     * The text of the page at url, in the charset its server names (UTF-8 when it names
     * none). An answer other than 200 OK is an IOException.
     */
    static String download(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast server serves its pages only to browsers; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            int at = type == null ? -1 : type.toLowerCase(Locale.US).indexOf("charset=");
            String charset = at < 0 ? "UTF-8"
                    : type.substring(at + 8).split(";")[0].replace("\"", "").trim();
            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), charset);
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            reader.close();
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }
}
