package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: one CacheItem per track URL, with its status, download progress, downloaded
 * flag, playback position and file name in the cache directory. It holds at most `capacity` items;
 * the least recently used one beyond that is dropped and its file deleted, which deleteCallback
 * hears of. Status changes go to statusListener. The screens' sync task and the saver use it off the
 * main thread, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface CacheDeleteCallback {
        void onDeleted(String key, String filename, boolean result);
    }

    /** Holds nothing: its capacity is 0. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** The cache file every screen selects on AudioCacheService (switchToCache). */
    static final String SHARED = "audio_cache.dat";

    public volatile ItemStatusListener statusListener;
    public volatile CacheDeleteCallback deleteCallback;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Takes in the other map's items. An item this map lacks is copied; for an item both hold, the
     * other's status, progress and position win, and the downloaded flag and file of either are
     * kept.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<CacheItem> incoming = other.snapshot();
        List<String> changed = new ArrayList<>();
        synchronized (this) {
            for (CacheItem theirs : incoming) {
                CacheItem ours = items.get(theirs.url);
                if (ours == null) {
                    put(theirs.url, theirs.copy());
                    changed.add(theirs.url);
                    continue;
                }
                if (theirs.saved || !ours.saved) {
                    if (theirs.filePath.length() > 0) {
                        ours.filePath = theirs.filePath;
                    }
                }
                ours.saved = ours.saved || theirs.saved;
                if (theirs.status != CacheItem.Status.NONE && theirs.status != ours.status) {
                    ours.status = theirs.status;
                    changed.add(theirs.url);
                }
                ours.progress = theirs.progress;
                if (theirs.position > 0) {
                    ours.position = theirs.position;
                }
            }
        }
        for (String key : changed) {
            notifyStatus(key, getStatus(key));
        }
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** A copy of the item, or an empty one when the key is not held. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.Status.NONE : item.status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null) {
                return;
            }
            changed = item.status != status;
            item.status = status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.saved = downloaded;
        }
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.saved;
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setPosition(String key, int position) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.position = position;
        }
    }

    /** The full path of the item's file, or "" when it has none. */
    public synchronized String getPath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        if (item == null || item.filePath.length() == 0) {
            return "";
        }
        return resolve(item.filePath);
    }

    /** The full path of the item's file while it is downloaded and on disk, else "". */
    public String getDownloadedPath(String key) {
        String path = isDownloaded(key) ? getPath(key) : "";
        return path.length() > 0 && new File(path).isFile() ? path : "";
    }

    /** Keeps a path in the cache directory as the file's name, any other path whole. */
    public synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        if (item == null) {
            return;
        }
        if (path == null || path.length() == 0) {
            item.filePath = "";
            return;
        }
        File file = new File(path);
        String directory = getDirectory();
        item.filePath = directory.length() > 0 && directory.equals(file.getParent()) ? file.getName() : path;
    }

    /**
     * A path in the cache directory for the URL's file: a hash of the URL and the URL's file name,
     * so two URLs never share a file. "" while the directory is unknown.
     */
    public String createPath(String key) {
        String directory = getDirectory();
        if (directory.length() == 0 || key == null) {
            return "";
        }
        String name = key;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        return new File(directory, String.format("%08x_%s", key.hashCode(), name)).getAbsolutePath();
    }

    /** Where the item's file is, or would go if it were downloaded now. */
    public String getSavePath(String key) {
        String path = getPath(key);
        return path.length() > 0 ? path : createPath(key);
    }

    public String getDirectory() {
        return capacity <= 0 ? "" : AudioCacheSettings.getCacheDirectory();
    }

    /** The index as JSON, for the cache file. */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject json = new JSONObject();
            json.put("url", item.url);
            json.put("file", item.filePath);
            json.put("saved", item.saved);
            json.put("status", item.status.name());
            json.put("progress", item.progress);
            json.put("position", item.position);
            array.put(json);
        }
        return new JSONObject().put("items", array);
    }

    /**
     * A map read from a cache file. A download that was running when the file was written did not
     * finish: it reads back as CANCELLED.
     */
    static AudioCacheMap fromJson(JSONObject json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.url = entry.getString("url");
            item.filePath = entry.optString("file", "");
            item.saved = entry.optBoolean("saved");
            item.status = CacheItem.Status.valueOf(entry.optString("status", "NONE"));
            if (item.status == CacheItem.Status.DOWNLOADING) {
                item.status = CacheItem.Status.CANCELLED;
            }
            item.progress = entry.optInt("progress");
            item.position = entry.optInt("position");
            map.put(item.url, item);
        }
        return map;
    }

    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : items.values()) {
            copies.add(item.copy());
        }
        return copies;
    }

    private String resolve(String filePath) {
        File file = new File(filePath);
        return file.isAbsolute() ? filePath : new File(getDirectory(), filePath).getAbsolutePath();
    }

    /** The held item for the key, added if missing; null for no key or no room. */
    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0 || capacity <= 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.url = key;
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        if (capacity <= 0) {
            return;
        }
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > capacity && eldest.hasNext()) {
            CacheItem dropped = eldest.next().getValue();
            eldest.remove();
            if (dropped.saved && dropped.filePath.length() > 0) {
                deleteFile(dropped.url, resolve(dropped.filePath));
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        final CacheDeleteCallback callback = deleteCallback;
        new FileDeleteTask(result -> {
            if (callback != null) {
                callback.onDeleted(key, path, result);
            }
        }).execute(path);
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        ItemStatusListener listener = statusListener;
        if (listener != null) {
            listener.onItemStatusChanged(key, status);
        }
    }
}
