package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached remote items, keyed by URI, in least recently used order. At most capacity entries are
 * kept: the one pushed out has its file deleted, reported to deleteListener. Every state change is
 * told to statusListener. The map is stored as a JSON array of its entries, oldest first.
 * Its methods may be called from any thread.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        /** cacheEntry is the key of the entry pushed out, uri the path of its file. */
        void onDeleteResult(String cacheEntry, String uri, boolean result);
    }

    /** A shared map that keeps nothing (its capacity is 0). */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile, so a listener set on one thread is seen by the reporting thread; each report reads
     * it once into a local, so it can't turn null midway.
     */
    volatile DeleteResultListener deleteListener;
    volatile CacheApi.CacheStatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
        // true makes iteration follow access order: get and put move an entry to the end, so the
        // first entry is the least recently used. containsKey is not an access.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put; with capacity 0 the new entry is itself the eldest and is
                // dropped at once, so entry() hands back an item the map no longer holds.
                if (size() <= capacity) {
                    return false;
                }
                // Runs inside put, so the file is deleted and the listener called while this map's
                // lock is held.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /** The cache folder, in the app's files. */
    static File cacheDirectory() {
        return new File(RingtonesApplication.getContext().getFilesDir(), "audio_cache");
    }

    private void deleteFile(String key, CacheItem item) {
        File file = new File(cacheDirectory(), item.fileName);
        // An entry without a file name, or whose file is already gone, is dropped without a
        // report.
        if (item.fileName.length() > 0 && file.exists()) {
            boolean deleted = file.delete();
            DeleteResultListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(key, file.getPath(), deleted);
            }
        }
    }

    /** The entry for the key, made when there is none. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // This put can push out the eldest entry and delete its file.
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The entry for the key, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        // get counts as an access and moves the entry to the newest end.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        // The listener is called outside the lock, so other threads aren't held up while it runs.
        synchronized (this) {
            entry(key).state = state;
        }
        CacheApi.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** Records whether the entry's file is there. */
    public synchronized void setFlag(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgressState(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).progress = progress;
        }
        setState(key, state);
    }

    /** True when the entry records a file that is there. */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // cached alone isn't enough: an entry marked cached without a file name has no file.
        return item != null && item.cached && item.fileName.length() > 0;
    }

    /** The full path of the entry's file; empty when it has none. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0 ? new File(cacheDirectory(), item.fileName).getPath() : "";
    }

    /** The name of the entry's file in the cache folder; empty when it has none. */
    public String getName(String key) {
        return getItem(key).fileName;
    }

    public String getDirectory() {
        return cacheDirectory().getPath();
    }

    /**
     * A path in the cache folder for the URI's file: named after the URI's last segment, with a
     * number added while that name is taken by another file on disk or by another entry.
     */
    public synchronized String allocatePath(String key) {
        String base = Uri.parse(key).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and dash become "_"; a URI
        // without a last segment gives "audio".
        base = (base == null || base.length() == 0) ? "audio" : base.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = base.lastIndexOf('.');
        // A dot at position 0 marks no extension: ".mp3" stays whole and numbers go at its end.
        String stem = dot > 0 ? base.substring(0, dot) : base;
        String extension = dot > 0 ? base.substring(dot) : "";
        String name = base;
        // E.g. ".../My Song.mp3" gives "My_Song.mp3", then "My_Song-1.mp3", "My_Song-2.mp3" while
        // each is taken.
        for (int number = 1; isTaken(key, name); number++) {
            name = stem + "-" + number + extension;
        }
        return new File(cacheDirectory(), name).getPath();
    }

    private boolean isTaken(String key, String name) {
        // The entry's own recorded name never counts as taken, even though its file exists, so
        // allocating again returns the same path.
        if (items.containsKey(key) && items.get(key).fileName.equals(name)) {
            return false;
        }
        if (new File(cacheDirectory(), name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Records the entry's file, a path in the cache folder. */
    public synchronized void setPath(String key, String path) {
        // Only the name is kept; the folder is always cacheDirectory(), so a path elsewhere is
        // read as the same name there.
        entry(key).fileName = new File(path).getName();
    }

    /** Takes copies of the other map's entries whose keys this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // Copied under the other map's lock, which is released before this one is taken, so
            // the two locks are never held together and two maps merging into each other can't
            // deadlock.
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Entries this map already has win over the other's.
                if (!items.containsKey(entry.getKey())) {
                    CacheItem from = entry.getValue();
                    // Added in the other's order, newest last, and may push out this map's oldest
                    // entries.
                    CacheItem item = entry(entry.getKey());
                    item.cached = from.cached;
                    item.state = from.state;
                    item.fileName = from.fileName;
                    item.progress = from.progress;
                }
            }
        }
    }

    /** Writes the map to the file. */
    public void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The JSON is built under the lock and the file written outside it.
            synchronized (this) {
                // Access order, so the oldest is written first and load restores the same order.
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("fileName", item.fileName)
                            .put("cached", item.cached)
                            .put("state", item.state.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Adds the entries of the file; FileNotFoundException when there is no file. */
    public void load(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                for (int index = 0; index < array.length(); index++) {
                    JSONObject object = array.getJSONObject(index);
                    // An existing entry with the same key is overwritten; entries beyond the
                    // capacity push out the oldest, deleting their files.
                    CacheItem item = entry(object.getString("key"));
                    item.fileName = object.getString("fileName");
                    item.cached = object.getBoolean("cached");
                    // An unknown state name throws IllegalArgumentException, turned into
                    // IOException like malformed JSON; entries read before it stay in the map.
                    item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                    item.progress = object.getInt("progress");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
