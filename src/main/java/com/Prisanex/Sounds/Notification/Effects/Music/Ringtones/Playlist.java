package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The tracks of an audio screen with the order and repeat rules they are played by. Once handed
 * over, a list is shared by its activity and AudioService and is changed on the main thread only.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: the user's next button, or the end of the track that played. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** A list built from the app's own track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String name;
    /** Class name of the activity that shows the list. */
    public String owner;
    /** The asset folder that the list's bundled tracks are opened under. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Map<String, String> properties = new HashMap<>();
    public int flags;
    /** When this list was built; a loaded list keeps the version it was saved with. */
    public long version;
    /**
     * build and shuffle replace these lists rather than changing them in place.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * In SHUFFLE mode, a permutation of 0..size-1: get(p) is the index played at position p. It is
     * rebuilt whenever its size differs from that of items.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex keeps it either -1 or a valid index.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The list that a loader read from its file. The context is the manager's; a loaded list needs
     * nothing from it.
     */
    public Playlist(PlaylistLoader loader, Context context) throws IOException {
        try {
            JSONObject json = loader.json;
            id = text(json, "id");
            name = text(json, "name");
            owner = text(json, "owner");
            folder = text(json, "folder");
            // valueOf throws IllegalArgumentException for an unknown name. Like a JSON error, that
            // is reported as a bad file.
            source = PlaylistSource.valueOf(json.getString("source"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONObject props = json.getJSONObject("properties");
            for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
                String key = keys.next();
                properties.put(key, props.getString(key));
            }
            flags = json.getInt("flags");
            version = json.getLong("version");
            JSONArray array = json.getJSONArray("items");
            for (int n = 0; n < array.length(); n++) {
                JSONObject item = array.getJSONObject(n);
                AudioItem audioItem = new AudioItem(text(item, "path"), text(item, "title"),
                    text(item, "description"), AudioItem.Type.valueOf(item.getString("type")));
                audioItem.album = text(item, "album");
                audioItem.artist = text(item, "artist");
                audioItem.year = text(item, "year");
                items.add(audioItem);
            }
            array = json.getJSONArray("shuffleOrder");
            for (int n = 0; n < array.length(); n++) {
                // Taken as saved. currentPosition rebuilds the order if its size does not match
                // the items.
                shuffleOrder.add(array.getInt(n));
            }
            // An index out of range is ignored, which leaves -1.
            setCurrentIndex(json.getInt("currentIndex"));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    private static String text(JSONObject json, String key) throws JSONException {
        // Android's JSONObject.put drops a key whose value is null, and isNull is true for a
        // missing key, so a null field written by toJson reads back as null.
        return json.isNull(key) ? null : json.getString(key);
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("owner", owner).put("folder", folder);
        json.put("source", source.name()).put("shuffleMode", shuffleMode.name())
            .put("repeatMode", repeatMode.name());
        json.put("properties", new JSONObject(properties)).put("flags", flags).put("version", version);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("path", item.path).put("title", item.title)
                .put("description", item.description).put("album", item.album).put("artist", item.artist)
                .put("year", item.year).put("type", item.type.name()));
        }
        json.put("items", array).put("shuffleOrder", new JSONArray(shuffleOrder));
        // PlaylistLoader.save adds the timestamp, not this method.
        return json.put("currentIndex", currentIndex);
    }

    /** Playlists are shared by the activity and AudioService, which change them on the main thread. */
    public static void checkState() {
        // Fails at once, rather than letting a list's unsynchronized fields be changed from two
        // threads.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A playlist is used off the main thread");
        }
    }

    /**
     * True when the audio screen's tracks include a remote file or a stream: such a list is loaded,
     * expanded and saved by the playlist manager; a list of bundled files is built at once.
     */
    public static boolean isExpandable(Context context) {
        // A single type other than ASSET is enough; an empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio466170_track_types)) {
            if (AudioItem.Type.fromName(type) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Selects the item at index, or none with -1; any other index is ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The key that an item's saved playback position is kept under: its normalized URI. */
    public String getItemKey(int index) {
        return isValidIndex(index) ? AudioItem.normalizeUri(items.get(index).path) : null;
    }

    /** The same list (same id and owner), whatever its items or state. */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(owner, other.owner);
    }

    /** Makes a new random order of all the indexes. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int n = 0; n < items.size(); n++) {
            order.add(n);
        }
        // Each call gives a new order. The current track moves to wherever its index lands.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The index of the track at a position of the play order. */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /** The position of the current track in the play order, -1 with none. */
    private int currentPosition() {
        // Rebuilds an order that is missing or stale (for example, after tracks were added), so
        // indexOf can find the current index.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != items.size())) {
            shuffle();
        }
        // -1 when there is no current track, so the next move starts at position 0.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    /**
     * Moves to the next track in play order, wrapping after the last unless repeat is OFF. A track
     * that ended under ONE_TRACK stays current. Returns false when there is no track to move to.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only when a track ends; the next button still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, -1 + 1 gives position 0, the first track in play order.
        int position = currentPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Both ONE_TRACK and ALL_TRACKS wrap to the start here.
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping before the first unless repeat is OFF. */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int position = currentPosition();
        // Also true with no current track (-1). Wrapping sets position to size, so position - 1
        // plays the last track. With OFF, nothing changes and false is returned.
        if (position <= 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size();
        }
        currentIndex = indexAt(position - 1);
        return true;
    }

    /**
     * Makes a list anew from one that is already there (its tracks, current track, properties and
     * flags), adding the tracks of the resources. PlaylistBuilder, which builds a list at once, is
     * one; BuilderMode is declared here so that it can be imported through this class.
     */
    public static class PlaylistExpander {
        /**
         * DEFAULT: built at once by its caller; PENDING and RUNNING: an expansion waiting and under
         * way; DONE: built; CANCELLED: given up.
         */
        public enum BuilderMode { DEFAULT, PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Class name of the owner activity. */
        public String ownerClassName;
        /**
         * volatile, so a cancel() from one thread is seen by a build running on another.
         */
        public volatile BuilderMode mode = BuilderMode.PENDING;
        public List<AudioItem> tracks = new ArrayList<>();
        /** The index of the current track. */
        public int position = -1;
        public Map<String, String> options = new HashMap<>();
        public int flags;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Appends tracks to those the builder starts from, leaving the list they came from alone. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (mode == BuilderMode.PENDING) {
                // Only PENDING moves to RUNNING here; DEFAULT and CANCELLED stay as they are.
                mode = BuilderMode.RUNNING;
            }
            // Works on a copy, so the list that the tracks came from is never changed.
            List<AudioItem> list = new ArrayList<>(tracks);
            // titles, descriptions and types need at least files.length entries. After a cancel,
            // the tracks added so far are kept, but build() returns null.
            for (int n = 0; n < files.length && !isCancelled(); n++) {
                list.add(new AudioItem(files[n], titles[n], descriptions[n], AudioItem.Type.fromName(types[n])));
            }
            tracks = list;
            return this;
        }

        /**
         * The list, or null once cancelled. Its folder is the owner's simple name. Without an
         * owner class the owner is read from the id, which names the folder first
         * ("Audio466170/playlist_0"): the app's activity of that name.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.owner = ownerClassName;
            // indexOf > 0: an id without '/' or starting with '/' gives no owner.
            if (playlist.owner == null && id != null && id.indexOf('/') > 0) {
                // Playlist's own package: with id "Audio466170/playlist_0", the owner is that
                // package plus ".Audio466170".
                String appPackage = Playlist.class.getName().substring(0, Playlist.class.getName().lastIndexOf('.'));
                playlist.owner = appPackage + "." + id.substring(0, id.indexOf('/'));
            }
            if (playlist.owner != null) {
                // For a name without a dot, lastIndexOf gives -1, so the whole name becomes the
                // folder.
                playlist.folder = playlist.owner.substring(playlist.owner.lastIndexOf('.') + 1);
            }
            playlist.properties = new HashMap<>(options);
            playlist.flags = flags;
            playlist.version = System.currentTimeMillis();
            playlist.items = new ArrayList<>(tracks);
            playlist.currentIndex = playlist.isValidIndex(position) ? position : -1;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A shuffled list gets a fresh order of its own.
                playlist.shuffle();
            }
            // A DEFAULT builder keeps its mode and can build again.
            if (mode != BuilderMode.DEFAULT) {
                mode = BuilderMode.DONE;
            }
            return playlist;
        }

        public void cancel() {
            mode = BuilderMode.CANCELLED;
        }

        public boolean isCancelled() {
            return mode == BuilderMode.CANCELLED;
        }
    }

    /** Builds a list at once from the four track arrays of an activity's resources. */
    public static class PlaylistBuilder extends PlaylistExpander {
        /** The owner is the class of the context, unless ownerClassName is set. */
        public PlaylistBuilder(Context context) {
            super(null, null);
            // DEFAULT marks a list built at once: build() leaves the mode alone.
            mode = BuilderMode.DEFAULT;
            // The context's own class names the owner, and through it the folder.
            ownerClassName = context.getClass().getName();
        }

        /** Sets the tracks; the four arrays describe the same tracks in the same order. */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Starts from no tracks, so the list holds only these arrays' tracks.
            tracks = new ArrayList<>();
            addTracks(files, titles, descriptions, types);
            return this;
        }
    }

    /** Reads and writes a list as JSON in a file of the app's files. */
    public static class PlaylistLoader {
        public enum LoaderMode { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a cancel made on one thread is seen by a load on another.
         */
        public volatile LoaderMode mode = LoaderMode.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return mode == LoaderMode.CANCELLED;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            mode = LoaderMode.RUNNING;
            boolean done = false;
            // A missing file throws FileNotFoundException and leaves the mode FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp fails like any other bad JSON.
                timestamp = json.getLong("timestamp");
                done = true;
            } catch (JSONException e) {
                throw new IOException("Bad playlist file", e);
            } finally {
                // A cancel made during the read keeps CANCELLED, whatever the outcome.
                if (!isCancelled()) {
                    mode = done ? LoaderMode.DONE : LoaderMode.FAILED;
                }
            }
        }

        /** Writes the loader's list with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            // A cancel does not stop save: it writes, then sets DONE or FAILED.
            mode = LoaderMode.RUNNING;
            boolean done = false;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                long now = System.currentTimeMillis();
                out.write(playlist.toJson().put("timestamp", now).toString().getBytes(StandardCharsets.UTF_8));
                // Set only after the write succeeded; it matches the timestamp stored in the file.
                timestamp = now;
                done = true;
            } catch (JSONException e) {
                throw new IOException("Playlist not saved", e);
            } finally {
                mode = done ? LoaderMode.DONE : LoaderMode.FAILED;
            }
        }
    }
}
