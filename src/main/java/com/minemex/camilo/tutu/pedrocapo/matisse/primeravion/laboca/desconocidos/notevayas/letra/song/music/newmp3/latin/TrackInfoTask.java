package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A lookup of a track's info that a screen runs in the background and stops with cancel(true). It
 * reports once, in onPostExecute on the main thread, and not at all once cancelled: AssetTagTask
 * and UrlTagTask report a track's tags to a TrackInfoCallback, ShoutcastInfoTask a live stream's
 * statistics to a DownloadHelper.DownloadCallback.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * A TrackInfoCallback that takes the tags as four strings: "" for a tag the track lacks, all
     * four null when the track could not be read.
     */
    public interface Listener extends TrackInfoCallback {
        void onTrackInfo(String title, String album, String artist, String year);

        @Override
        default void onTrackInfo(TrackInfo trackInfo) {
            if (trackInfo == null) {
                onTrackInfo(null, null, null, null);
            } else {
                onTrackInfo(trackInfo.title, trackInfo.album, trackInfo.artist, trackInfo.year);
            }
        }
    }

    /** The tags of the source the retriever was given. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Released or not, the retriever is no longer used.
        }
    }
}
