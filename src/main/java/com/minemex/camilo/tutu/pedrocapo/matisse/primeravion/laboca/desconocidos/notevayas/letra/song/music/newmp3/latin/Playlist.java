/*
 * Holds a playlist's metadata and items plus a current index, and works out which item comes next
 * or before from the repeat and shuffle modes. The play order is either the item indexes in
 * sequence or a shuffled array. The shuffled array is built lazily, rebuilt when the item count
 * changes, and starts with the current item. PlaylistExpander fills the items from parallel string
 * arrays, reading M3U lists for expandable entries, and build() copies everything into a new
 * Playlist. PlaylistLoader writes a playlist as JSON to the app's private files and reads it back
 * with open() and then read().
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, and the modes that decide which track comes
 * next. A PlaylistExpander builds one from the track arrays; a PlaylistLoader stores it as a file.
 */
public class Playlist {
    /**
     * next() and previous() stop at an end only under OFF. ONE_TRACK and ALL_TRACKS both wrap, and
     * ONE_TRACK also repeats the current track when it ends on its own.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the list moves on: a user's request, or the end of a track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** Expandable entries are replaced by the tracks of the playlist file they name. */
    public enum ExpandMode { AUTOMATIC }

    public String id = "";
    public String title = "";
    public String folder = "";
    public String ownerClassName = "";
    public String description = "";
    public String image = "";
    public String author = "";
    public String language = "";
    public String info = "";
    public String tracksFolder = "";
    public TrackType defaultTrackType = TrackType.FILE;
    public String tracksPrefix = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public AudioService.AUDIO_STREAM_STATES playerState = AudioService.AUDIO_STREAM_STATES.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** The play order while shuffled, as item indexes; null until shuffled. */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    /** Kept for callers that check the list model before using it; the model holds no shared state. */
    public static void checkState() {
    }

    /**
     * Returns true as soon as one type token is expandable. Entries beyond the shorter of the two
     * arrays are never looked at, and the files array only limits the count.
     */
    public static boolean hasExpandableTracks(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromToken(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for any index outside the list, including -1, so getCurrentItem is null
        // while nothing is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is itself -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first item that matches wins, so duplicates resolve to the lowest index.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Uses exact string comparison and returns the first matching index.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The key a track is known by in the cache: its URL. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /** A new random play order that starts at the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        // Moves the current track to the front. For example, items 0..3 shuffled to [2,0,3,1] with
        // current 3 become [3,2,0,1], so next() goes on to 2.
        if (currentIndex != -1) {
            // Integer.valueOf selects remove(Object); remove(int) would drop the element at that
            // position instead.
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the resolved orders, so calling this may reshuffle either list if its shuffled
        // order is missing or stale.
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order whose length no longer matches the item count is rebuilt, which also puts
            // the current track first again.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // The sequential order is built fresh on each call; for example, 3 items give [0, 1, 2].
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order and returns its index. At the end of the list it
     * wraps while repeat is on, else it returns -1 and keeps the current track. A track's end
     * repeats the same track in ONE_TRACK mode.
     */
    public int next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only an automatic advance repeats a single track. A manual next under ONE_TRACK moves on
        // and wraps like ALL_TRACKS.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            return currentIndex;
        }
        int[] playOrder = playOrder();
        // With no current track, positionOf gives -1, so position 0 picks the first entry of the
        // play order.
        int position = positionOf(playOrder, currentIndex) + 1;
        if (position >= playOrder.length) {
            // For example, with order [0,1,2] at index 2, position 3 is past the end. OFF then
            // returns -1 and leaves currentIndex at 2, while either repeat mode wraps to 0.
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return currentIndex;
    }

    /** Moves to the previous track of the play order, wrapping to the last while repeat is on. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex) - 1;
        // With no current track, previous() starts at the first entry of the play order rather
        // than the last.
        if (currentIndex == -1) {
            position = 0;
        } else if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            // Wraps to the last entry; for example, order [3,2,0,1] with current 3 goes to 1.
            position = playOrder.length - 1;
        }
        currentIndex = playOrder[position];
        return currentIndex;
    }

    /** The same list: the same id. */
    public boolean isSameAs(Playlist other) {
        // Compares ids only, so two lists with the same id but different tracks count as the same.
        return other != null && id.equals(other.id);
    }

    /** The same list with the same tracks in the same play order. */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Play order counts, so the same tracks in a different shuffle are not equal. The order
        // check can itself trigger shuffle() on either side.
        if (!isSameAs(playlist) || playlist.size() != size() || !hasSameOrder(playlist)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and type tokens. An
     * expandable entry is replaced by the tracks listed in the playlist file it names (M3U).
     */
    public static class PlaylistExpander {
        /**
         * build() copies these fields into the new Playlist unchanged.
         */
        public String id = "";
        public String title = "";
        public String folder = "";
        public String ownerClassName = "";
        public String description = "";
        public String image = "";
        public String author = "";
        public String language = "";
        public String info = "";
        public String tracksFolder = "";
        public TrackType defaultTrackType = TrackType.FILE;
        public String tracksPrefix = "";
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that other threads see the current values while addTracks runs on its own
         * thread.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * This constructor ignores the context and leaves id and title empty.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // started stays true after the call. running drops back to false in the finally block,
            // even if an entry throws.
            started = true;
            running = true;
            try {
                // cancel() takes effect at the next entry; tracks already added stay, and build()
                // still uses them.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // Missing types, titles or descriptions fall back to TrackType.fromToken(null)
                    // and empty strings. The files array alone sets how many entries are read.
                    TrackType type = TrackType.fromToken(i < types.length ? types[i] : null);
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    if (type.isExpandable()) {
                        // An expandable entry's file is the URL of an M3U list, which is fetched
                        // here on the calling thread.
                        expand(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** Adds the tracks of an M3U file; one that cannot be read adds nothing. */
        private void expand(String url) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    String entryTitle = null;
                    while ((line = reader.readLine()) != null && !cancelled) {
                        line = line.trim();
                        // An EXTINF line passes the text after its first comma to the next track
                        // line as its title; for example, #EXTINF:123,Artist - Song titles the
                        // following entry Artist - Song.
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            entryTitle = comma == -1 ? null : line.substring(comma + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // Relative entries resolve against the list's own URL, so a bare file
                            // name points into the list's folder.
                            String trackUrl = new URL(new URL(url), line).toString();
                            items.add(new AudioItem(trackUrl,
                                    entryTitle != null ? entryTitle : trackUrl, "",
                                    defaultTrackType));
                            // Reset so that one EXTINF title applies to one track only.
                            entryTitle = null;
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.image = image;
            playlist.author = author;
            playlist.language = language;
            playlist.info = info;
            playlist.tracksFolder = tracksFolder;
            playlist.defaultTrackType = defaultTrackType;
            playlist.tracksPrefix = tracksPrefix;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.expandMode = expandMode;
            // The item list is copied, but the AudioItem objects are shared with the expander.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Stores a playlist as a JSON file in the app's files, and reads it back.
     */
    public static class PlaylistLoader {
        public enum LoaderAction { NONE, READ, WRITE, CANCEL }

        /**
         * Volatile so another thread can set CANCEL to stop an open() that is in progress.
         */
        public volatile LoaderAction action = LoaderAction.NONE;
        /** When the opened file was last written, in ms since the epoch. */
        public long lastModified;

        private final Playlist playlist;
        /**
         * Filled by open() and parsed by read().
         */
        private String text;
        private boolean error;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file into memory; throws FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException {
            action = LoaderAction.READ;
            File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                action = LoaderAction.NONE;
                // action goes back to NONE before throwing, so a missing file does not leave the
                // loader looking busy.
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked once per 8 KiB block; a cancelled read keeps only the
                // bytes read so far in text.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            } finally {
                // After a cancel, action is left as CANCEL, so isCancelled() stays true once
                // open() returns.
                if (!isCancelled()) {
                    action = LoaderAction.NONE;
                }
            }
        }

        /** The playlist of the opened file; throws IOException when the file is not a playlist. */
        public Playlist read(Context context) throws IOException {
            try {
                // read() must follow open(), because it parses whatever text open() loaded.
                return fromJson(new JSONObject(text));
            } catch (JSONException | NullPointerException | IllegalArgumentException e) {
                error = true;
                throw new IOException("Not a playlist file", e);
            }
        }

        /** Writes a temporary file first, so a failed write leaves the old file whole. */
        public void write(Context context, String filename) throws IOException {
            action = LoaderAction.WRITE;
            File file = context.getFileStreamPath(filename);
            // For example, list.json is written as list.json.tmp and then renamed over list.json.
            File temp = new File(file.getPath() + ".tmp");
            try {
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                }
                // If the rename fails, the old file is left in place and the failure is thrown as
                // an IOException.
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot replace " + file);
                }
            } catch (JSONException e) {
                error = true;
                throw new IOException(e);
            } finally {
                // Runs on every outcome; after a successful rename the temporary file no longer
                // exists, so the delete has no effect.
                temp.delete();
                action = LoaderAction.NONE;
            }
        }

        public boolean hasError() {
            return error;
        }

        public boolean isCancelled() {
            return action == LoaderAction.CANCEL;
        }

        public boolean isReading() {
            return action == LoaderAction.READ;
        }

        public boolean isWriting() {
            return action == LoaderAction.WRITE;
        }

        /**
         * Stores every playlist field except expandMode and playerState, and each track, with enum
         * values stored by name.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id).put("title", playlist.title)
                    .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                    .put("description", playlist.description).put("image", playlist.image)
                    .put("author", playlist.author).put("language", playlist.language)
                    .put("info", playlist.info).put("tracksFolder", playlist.tracksFolder)
                    .put("defaultTrackType", playlist.defaultTrackType.name())
                    .put("tracksPrefix", playlist.tracksPrefix)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year)
                        .put("path", item.path).put("trackType", item.trackType.name()));
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // id and tracks are required, since getString and getJSONArray throw when they are
            // missing. Other fields fall back to empty strings or default enum names.
            playlist.id = json.getString("id");
            playlist.title = json.optString("title");
            playlist.folder = json.optString("folder");
            playlist.ownerClassName = json.optString("ownerClassName");
            playlist.description = json.optString("description");
            playlist.image = json.optString("image");
            playlist.author = json.optString("author");
            playlist.language = json.optString("language");
            playlist.info = json.optString("info");
            playlist.tracksFolder = json.optString("tracksFolder");
            // valueOf throws IllegalArgumentException on an unknown name, which read() turns into
            // an IOException.
            playlist.defaultTrackType = TrackType.valueOf(json.optString("defaultTrackType", "FILE"));
            playlist.tracksPrefix = json.optString("tracksPrefix");
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", "SEQUENTIAL"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Each track needs url and trackType; its title and description default to empty
                // strings.
                AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
                        track.optString("description"),
                        TrackType.valueOf(track.getString("trackType")));
                item.album = track.optString("album");
                item.artist = track.optString("artist");
                item.year = track.optString("year");
                item.path = track.optString("path");
                playlist.items.add(item);
            }
            // Set last, after the items exist, so a stored index outside the new list becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
