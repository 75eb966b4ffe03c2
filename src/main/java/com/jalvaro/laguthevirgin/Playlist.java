/*
 * Holds an ordered list of AudioItems with a cursor, currentIndex, which next and previous move
 * through play order. In SHUFFLE mode, play-order positions are mapped to item indexes through
 * shuffleOrder. Playlists come from three routes: Builder turns parallel resource arrays into
 * items, and PlaylistExpander does the same while replacing remote M3U entries with the tracks
 * they list. PlaylistFile saves a playlist as JSON and reloads it for the second constructor. Both
 * constructors set the cursor to -1 for an empty list and to a valid index otherwise, and
 * shuffleOrder is rebuilt whenever its size stops matching the item count.
 */
package com.jalvaro.laguthevirgin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a cursor, a play order (sequential or shuffled) and a repeat mode.
 */
public class Playlist {
    public enum Type { AUTOMATIC }

    public enum Mode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is a user's step; TRACK_END is the step taken when a track finishes playing.
     */
    public enum AdvanceReason { MANUAL, TRACK_END }

    /**
     * Shared by all playlists and created lazily by ensureInitialized, so every shuffle draws from
     * the same generator.
     */
    private static Random random;

    public String id;
    public String key;
    public Type type;
    public Mode mode;
    public RepeatMode repeatMode;
    public String ownerClassName;
    public String folder;
    public Builder.Source sourceType;
    public long lastUpdated;
    public String title;
    public String description;
    public AudioItem.Type trackType;
    public List<AudioItem> items;
    /**
     * A permutation of item indexes, where entry p is the index of the item played at position p.
     * It is null until the playlist is shuffled or loaded with a saved order.
     */
    public List<Integer> shuffleOrder;
    /**
     * Set to Stopped by both constructors; write does not save it.
     */
    public AudioService.State state;
    /**
     * An index into items, not into play order; -1 when there are no items.
     */
    private int currentIndex;

    private Playlist(final Builder builder) {
        this.id = builder.id;
        this.key = builder.key;
        this.type = builder.type;
        this.mode = builder.mode;
        this.repeatMode = builder.repeatMode;
        this.ownerClassName = builder.ownerClassName;
        this.folder = builder.folder;
        this.sourceType = builder.source;
        this.title = builder.title;
        this.description = builder.description;
        this.trackType = builder.trackType;
        // The builder's list is copied, so later changes to the builder do not reach the playlist.
        this.items = new ArrayList<AudioItem>(builder.items);
        // Stamped with the construction time; a loaded playlist keeps its saved stamp instead.
        this.lastUpdated = System.currentTimeMillis();
        this.state = AudioService.State.Stopped;
        this.currentIndex = this.items.isEmpty() ? -1 : 0;
        // The shuffle has to come after items is set, because it sizes the order by getCount.
        if (this.mode == Mode.SHUFFLE) {
            this.shuffle();
        }
    }

    /**
     * The playlist stored in a loaded file, with its cursor and shuffle order.
     */
    public Playlist(final PlaylistFile file, final Context context) {
        final JSONObject json = file.json;
        this.id = json.optString("id", null);
        this.key = json.optString("key", null);
        // valueOf throws IllegalArgumentException for a stored name that matches no constant; a
        // missing field falls back to the default given.
        this.type = Type.valueOf(json.optString("type", Type.AUTOMATIC.name()));
        this.mode = Mode.valueOf(json.optString("mode", Mode.SEQUENTIAL.name()));
        this.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        this.ownerClassName = json.optString("ownerClassName", null);
        this.folder = json.optString("folder", "");
        // A missing sourceType counts as EXPANDED, whereas a new Builder defaults to RESOURCES.
        this.sourceType = Builder.Source.valueOf(json.optString("sourceType", Builder.Source.EXPANDED.name()));
        this.lastUpdated = json.optLong("lastUpdated");
        this.title = json.optString("title", null);
        this.description = json.optString("description", null);
        this.trackType = json.has("trackType") ? AudioItem.Type.valueOf(json.optString("trackType")) : null;
        this.state = AudioService.State.Stopped;
        this.items = new ArrayList<AudioItem>();
        final JSONArray itemArray = json.optJSONArray("items");
        for (int i = 0; itemArray != null && i < itemArray.length(); i++) {
            final JSONObject o = itemArray.optJSONObject(i);
            // Items stored without a type load as FILE, and optString gives empty strings for a
            // missing uri, title or description.
            final AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"), o.optString("description"), AudioItem.Type.valueOf(o.optString("type", "FILE")));
            item.artist = o.optString("artist");
            item.album = o.optString("album");
            item.year = o.optString("year");
            this.items.add(item);
        }
        final JSONArray order = json.optJSONArray("shuffleOrder");
        // A saved order is taken as it is; shuffled() replaces it later if its length differs from
        // the item count.
        if (order != null) {
            this.shuffleOrder = new ArrayList<Integer>();
            for (int i = 0; i < order.length(); i++) {
                this.shuffleOrder.add(order.optInt(i));
            }
        }
        // A saved cursor out of range is reset: 7 in a list of 5 becomes 0, and any value becomes
        // -1 when the list is empty.
        this.currentIndex = json.optInt("currentIndex", this.items.isEmpty() ? -1 : 0);
        if (!this.isValidIndex(this.currentIndex)) {
            this.currentIndex = this.items.isEmpty() ? -1 : 0;
        }
    }

    /**
     * Creates the shared generator on the first call only; shuffle calls this before each use, so
     * callers need not.
     */
    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A playlist is expanded (its remote playlists fetched) only while the network can be reached.
     */
    public static boolean isExpandable(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline.
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public int getCount() {
        // Null items count as an empty list, so every index check fails instead of throwing.
        return this.items == null ? 0 : this.items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < this.getCount();
    }

    public AudioItem getItem(final int index) {
        // Out-of-range indexes, including -1 for an empty list, give null rather than throwing.
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getItemUri(final int index) {
        final AudioItem item = this.getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(final int index) {
        // An invalid index is ignored without notice, and the cursor stays where it was.
        if (this.isValidIndex(index)) {
            this.currentIndex = index;
        }
    }

    public boolean isCurrent(final int index) {
        // The range check keeps -1 from matching the cursor of an empty playlist.
        return index == this.currentIndex && this.isValidIndex(index);
    }

    /**
     * The same playlist by identity, whatever its tracks and modes.
     */
    public boolean isSameAs(final Playlist other) {
        // Only id and key are compared, each null-safely, so two playlists with null ids and null
        // keys count as the same.
        return other != null && EqualityUtils.areEqual(this.id, other.id) && EqualityUtils.areEqual(this.key, other.key);
    }

    /**
     * A new random play order of all tracks.
     */
    public void shuffle() {
        ensureInitialized();
        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < this.getCount(); i++) {
            order.add(i);
        }
        // Each call makes a fresh permutation of 0 to count-1. The cursor keeps its item index, so
        // the current track stays current, but its position in play order changes.
        Collections.shuffle(order, random);
        this.shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order and returns its index, or returns -1 and stays when
     * playback ends: the last track finished with repeat OFF. A finished track repeats with
     * ONE_TRACK; ALL_TRACKS and a user's step wrap around.
     */
    public int next(final AdvanceReason reason) {
        final int count = this.getCount();
        if (count == 0) {
            return -1;
        }
        // ONE_TRACK repeats only when the track ended by itself; a manual step still moves on.
        if (reason == AdvanceReason.TRACK_END && this.repeatMode == RepeatMode.ONE_TRACK && this.isValidIndex(this.currentIndex)) {
            return this.currentIndex;
        }
        // The cursor's position in play order. A cursor of -1 gives -1 in both modes, so the step
        // below lands on position 0.
        final int position = this.orderPosition();
        // Example, with repeat OFF and three tracks in sequence: at index 2, a TRACK_END returns
        // -1 and the cursor stays at 2, while a MANUAL step goes to index 0.
        if (position + 1 >= count && reason == AdvanceReason.TRACK_END && this.repeatMode != RepeatMode.ALL_TRACKS) {
            return -1;
        }
        // indexAt turns the play-order position back into an item index before it becomes the
        // cursor.
        this.currentIndex = this.indexAt((position + 1) % count);
        return this.currentIndex;
    }

    /**
     * Moves one track back in play order, wrapping from the first to the last.
     */
    public int previous() {
        final int count = this.getCount();
        if (count == 0) {
            return -1;
        }
        // Adding count before the modulo keeps the result non-negative: at position 0 of 4, (0 + 4
        // - 1) % 4 gives position 3. Repeat mode plays no part here, so previous always wraps.
        this.currentIndex = this.indexAt((this.orderPosition() + count - 1) % count);
        return this.currentIndex;
    }

    private boolean shuffled() {
        if (this.mode != Mode.SHUFFLE) {
            return false;
        }
        // Rebuilds the order when it is missing or its length no longer matches the item count,
        // for example after items changed, so that positions line up with the items again.
        if (this.shuffleOrder == null || this.shuffleOrder.size() != this.getCount()) {
            this.shuffle();
        }
        return true;
    }

    private int orderPosition() {
        // indexOf returns -1 when the cursor is not in the order, so the next step then starts
        // from position 0.
        return this.shuffled() ? this.shuffleOrder.indexOf(this.currentIndex) : this.currentIndex;
    }

    private int indexAt(final int position) {
        return this.shuffled() ? this.shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types).
     */
    public static class Builder {
        public enum Source { RESOURCES, EXPANDED }

        public String id;
        public String key;
        public Type type = Type.AUTOMATIC;
        public Mode mode = Mode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        /**
         * New builds default to RESOURCES, and PlaylistExpander sets EXPANDED.
         */
        public Source source = Source.RESOURCES;
        String folder = "";
        String title;
        String description;
        AudioItem.Type trackType;
        final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(final Context context) {
        }

        Builder() {
        }

        /**
         * A missing title, description or type at an index counts as empty.
         */
        public Builder setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            // Replaces any earlier tracks rather than appending to them.
            this.items.clear();
            for (int i = 0; i < files.length; i++) {
                // Only files sets the count. With 3 files and 2 titles, the third track gets an
                // empty title, and extra entries in the other arrays are dropped.
                this.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.parse(at(types, i))));
            }
            return this;
        }

        private static String at(final String[] values, final int index) {
            // A null array is handled the same way as a short one.
            return values != null && index < values.length ? values[index] : "";
        }

        public Playlist build() {
            // Each call makes a new playlist from the builder's current fields.
            return new Playlist(this);
        }
    }

    /**
     * Turns the resource arrays into a playlist whose remote M3U entries are replaced by the
     * tracks they list. An entry that cannot be fetched stays as it is.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile, so a cancel from another thread is seen by a running expand.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String folder;
        public String description;
        public String title;
        public AudioItem.Type trackType;
        private final String id;
        private final String key;

        public PlaylistExpander(final String id, final String key) {
            this.id = id;
            this.key = key;
        }

        public void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }

        /**
         * Stops between entries once cancelled; the caller checks isCancelled() and drops the
         * result.
         */
        public Builder expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            // A cancel made before expand starts leaves CANCELLED in place, so the loop returns on
            // its first entry.
            if (this.state == ExpanderState.PENDING) {
                this.state = ExpanderState.RUNNING;
            }
            // A throwaway Builder parses the raw arrays, reusing setTracks' handling of short or
            // missing arrays.
            final Builder entries = new Builder().setTracks(files, titles, descriptions, types);
            final Builder builder = new Builder();
            builder.id = this.id;
            builder.key = this.key;
            builder.source = Builder.Source.EXPANDED;
            builder.folder = this.folder == null ? "" : this.folder;
            builder.title = this.title;
            builder.description = this.description;
            builder.trackType = this.trackType;
            for (final AudioItem entry : entries.items) {
                // Checked before each entry, so an M3U fetch already in progress finishes before a
                // cancel takes effect, and the partial builder is returned.
                if (this.isCancelled()) {
                    return builder;
                }
                List<AudioItem> expanded = null;
                // Only remote playlist entries are fetched; local files and all other types pass
                // through unchanged.
                if (entry.type == AudioItem.Type.PLAYLIST && entry.isRemote()) {
                    try {
                        expanded = fetchM3u(entry);
                    }
                    catch (IOException e) {
                        expanded = null;
                    }
                }
                // An M3U that failed or listed no tracks keeps the original entry instead of
                // dropping it.
                if (expanded == null || expanded.isEmpty()) {
                    builder.items.add(entry);
                }
                else {
                    builder.items.addAll(expanded);
                }
            }
            // A cancel that arrives during the last entry leaves the state CANCELLED rather than
            // DONE.
            if (!this.isCancelled()) {
                this.state = ExpanderState.DONE;
            }
            return builder;
        }

        /**
         * Each URL line of the M3U becomes a remote file, titled by the #EXTINF line before it
         * or by its file name.
         */
        private static List<AudioItem> fetchM3u(final AudioItem entry) throws IOException {
            final URL url = new URL(entry.uri);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            final List<AudioItem> result = new ArrayList<AudioItem>();
            try {
                // Any status other than 200 fails the whole fetch, and expand then keeps the
                // entry.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                }
                // The M3U is read as UTF-8, whatever charset the server declares.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is whatever follows the first comma: "#EXTINF:123,Artist -
                        // Song" gives "Artist - Song". Without a comma, the title is cleared.
                        final int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative line such as "b/c.mp3" is resolved against the M3U's own URL,
                        // and an absolute one is kept as it is.
                        final String uri = new URL(url, line).toString();
                        // The text after the last slash; it is used as the title when no #EXTINF
                        // title came before the line.
                        final String name = uri.substring(uri.lastIndexOf('/') + 1);
                        result.add(new AudioItem(uri, title != null && title.length() > 0 ? title : name, entry.description, AudioItem.Type.REMOTE_FILE));
                        // Reset so that an #EXTINF title applies only to the next URL line.
                        title = null;
                    }
                }
            }
            finally {
                connection.disconnect();
            }
            return result;
        }
    }

    /**
     * A playlist stored as JSON in the app's private files.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so another thread can set CANCELLED and stop a load between reads.
         */
        public volatile FileState state = FileState.IDLE;
        /**
         * The file's modification time, taken when the load began.
         */
        public long lastModified;
        /**
         * The parsed contents, set only when a load completes; the Playlist file constructor reads
         * them.
         */
        JSONObject json;
        private final Playlist playlist;

        public PlaylistFile() {
            // Used for loading; write needs the playlist given to the other constructor.
            this.playlist = null;
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True once the whole file was read as a playlist.
         */
        public boolean isLoaded() {
            return this.state == FileState.DONE;
        }

        /**
         * Reads the named file. A file that is there but cannot be read as a playlist leaves the
         * state FAILED.
         */
        public void load(final Context context, final String name) throws IOException {
            final File file = context.getFileStreamPath(name);
            // A missing file throws before the state changes.
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            this.state = FileState.LOADING;
            this.lastModified = file.lastModified();
            final InputStream in = new FileInputStream(file);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // Stops early once another thread sets CANCELLED; n > 0 ends the loop at end of
                // stream, where read returns -1.
                for (int n = in.read(buffer); n > 0 && this.state != FileState.CANCELLED; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load leaves json unset and the state at CANCELLED.
                if (this.state != FileState.CANCELLED) {
                    this.json = new JSONObject(bytes.toString("UTF-8"));
                    this.state = FileState.DONE;
                }
            }
            catch (JSONException e) {
                // Only JSON errors become FAILED; read errors propagate to the caller.
                this.state = FileState.FAILED;
            }
            finally {
                in.close();
            }
        }

        /**
         * Serializes the playlist as one UTF-8 JSON object, using the field names the loading
         * constructor reads, so a written file loads back with its cursor and shuffle order.
         * JSONObject.put with a null value removes the key, so null fields are absent from the
         * file and load with their defaults.
         */
        public void write(final DataOutputStream out) throws IOException {
            final Playlist p = this.playlist;
            try {
                final JSONObject o = new JSONObject();
                o.put("id", p.id);
                o.put("key", p.key);
                o.put("type", p.type == null ? null : p.type.name());
                o.put("mode", p.mode == null ? null : p.mode.name());
                o.put("repeatMode", p.repeatMode == null ? null : p.repeatMode.name());
                o.put("ownerClassName", p.ownerClassName);
                o.put("folder", p.folder);
                o.put("sourceType", p.sourceType == null ? null : p.sourceType.name());
                o.put("lastUpdated", p.lastUpdated);
                o.put("title", p.title);
                o.put("description", p.description);
                o.put("trackType", p.trackType == null ? null : p.trackType.name());
                // Saved so a reload resumes at the same track; the loader resets it if it is out
                // of range.
                o.put("currentIndex", p.currentIndex);
                final JSONArray items = new JSONArray();
                for (final AudioItem item : p.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                o.put("items", items);
                if (p.shuffleOrder != null) {
                    // Written only when present; a missing order loads as null and is rebuilt on
                    // demand in SHUFFLE mode.
                    o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                // The stream is neither flushed nor closed here, so the caller does both.
                out.write(o.toString().getBytes("UTF-8"));
            }
            catch (JSONException e) {
                // JSON errors are rethrown as IOException, so callers handle a single failure
                // type.
                throw new IOException(e);
            }
        }
    }
}
