package com.mivorio.dev295341.app391346;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * A screen's list of stations, its current index and its shuffle and repeat modes.
 * <p>
 * The station arrays of a screen are parallel string arrays: file, title, description and type.
 * The type is one of {@link #TYPE_LIVE} (a stream), {@link #TYPE_ASSET} (a file bundled under
 * the playlist's {@link #audioFolder}), {@link #TYPE_REMOTE} (a file on a server, not live) or
 * {@link #TYPE_PLAYLIST} (a .pls or .m3u file listing streams, fetched and expanded by the
 * playlist manager).
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: the listener asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Where a playlist comes from: the screen's own station arrays. */
    public enum PlaylistSource { AUTOMATIC }

    static final String TYPE_LIVE = "live";
    static final String TYPE_ASSET = "asset";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_PLAYLIST = "playlist";

    /** The class name of the screen that owns the playlist: one playlist per screen. */
    public String id;
    /** The playlist's name, e.g. "Radio93940/radio_playlist_391346_295341_93940". */
    public String title;
    /** The asset folder of the bundled tracks: the part of the name before its last '/'. */
    public String audioFolder;
    public String author;
    public String image;
    public String description;
    public String link;
    public String album;
    public String genre;
    public String copyright;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    private List<Integer> shuffleOrder;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The current index, or -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The key the audio cache keeps the item's file and progress under: its URI. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first item with this URI, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (the same screen's), whatever it holds now. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist holding the same tracks in the same order, at the same track. */
    public boolean matches(Playlist other) {
        if (!isSamePlaylist(other) || other.size() != size() || other.getCurrentIndex() != getCurrentIndex()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            AudioItem a = items.get(i), b = other.items.get(i);
            if (!TextUtils.equals(a.uri, b.uri) || !TextUtils.equals(a.title, b.title)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called before playlists are compared. matches() compares what they hold now, so there is
     * nothing kept to reset.
     */
    public static void prepareCompare() {
    }

    /**
     * Moves to the next track (in shuffled order when shuffle is on). A track that ended under
     * ONE_TRACK repeat stays current. At the end of the list ALL_TRACKS repeat starts again at the
     * beginning; otherwise the index stays and this returns false.
     */
    public boolean next(AdvanceReason reason) {
        return move(1, reason);
    }

    /** Moves to the previous track; at the beginning, to the last one under ALL_TRACKS repeat. */
    public boolean previous() {
        return move(-1, AdvanceReason.MANUAL);
    }

    private boolean move(int step, AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1) {
            return true;
        }
        List<Integer> order = order();
        int pos = (currentIndex == -1 && step < 0 ? order.size() : order.indexOf(currentIndex)) + step;
        if (pos < 0 || pos >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            pos = pos < 0 ? order.size() - 1 : 0;
        }
        currentIndex = order.get(pos);
        return true;
    }

    private List<Integer> order() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return order;
        }
        if (shuffleOrder == null || shuffleOrder.size() != order.size()) {
            Collections.shuffle(order);
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    /** True when the station arrays hold a playlist entry, which must be fetched and expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("composer", item.composer)
                    .put("conductor", item.conductor).put("soloist", item.soloist)
                    .put("source", item.source.name()));
        }
        return new JSONObject().put("id", id).put("title", title).put("audioFolder", audioFolder)
                .put("author", author).put("image", image).put("description", description)
                .put("link", link).put("album", album).put("genre", genre)
                .put("copyright", copyright).put("currentIndex", currentIndex).put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                    t.optString("description", null), AudioItem.Source.valueOf(t.getString("source")));
            item.artist = t.optString("artist", null);
            item.album = t.optString("album", null);
            item.year = t.optString("year", null);
            item.composer = t.optString("composer", null);
            item.conductor = t.optString("conductor", null);
            item.soloist = t.optString("soloist", null);
            items.add(item);
        }
        Playlist pl = new Playlist(items);
        pl.id = json.optString("id", null);
        pl.title = json.optString("title", null);
        pl.audioFolder = json.optString("audioFolder", null);
        pl.author = json.optString("author", null);
        pl.image = json.optString("image", null);
        pl.description = json.optString("description", null);
        pl.link = json.optString("link", null);
        pl.album = json.optString("album", null);
        pl.genre = json.optString("genre", null);
        pl.copyright = json.optString("copyright", null);
        pl.setCurrentIndex(json.optInt("currentIndex", -1));
        return pl;
    }

    /**
     * Builds a playlist from a screen's station arrays. {@link #fromResources} takes the entries
     * as they are (on the main thread); {@link #addTracks} fetches each playlist entry over HTTP
     * and puts its streams in its place (on the manager's worker thread), and can be cancelled
     * from another thread.
     */
    public static class PlaylistExpander {
        public String name;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author;
        public String image;
        public String description;
        public String link;
        public String album;
        public String genre;
        public String copyright;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        private volatile HttpURLConnection connection;
        private boolean failed;

        public PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            ownerClassName = id;
            name = title;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        /** Stops the expansion: a fetch under way is cut off and build() gives null. */
        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                add(files[i], titles[i], descriptions[i], types[i]);
            }
            return this;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (!TYPE_PLAYLIST.equals(types[i])) {
                    add(files[i], titles[i], descriptions[i], types[i]);
                    continue;
                }
                try {
                    expand(files[i], titles[i], descriptions[i]);
                } catch (IOException | RuntimeException e) {
                    // The entry is left out; the others still make a playlist. (A connection cut
                    // off by cancel() may also fail inside the HTTP client with a runtime exception.)
                    failed = true;
                }
            }
            if (state == PlaylistLoader.State.RUNNING) {
                state = PlaylistLoader.State.DONE;
            }
            return this;
        }

        private void add(String file, String title, String description, String type) {
            AudioItem.Source source = TYPE_ASSET.equals(type) ? AudioItem.Source.ASSET
                    : TYPE_REMOTE.equals(type) ? AudioItem.Source.REMOTE : AudioItem.Source.LIVE;
            items.add(new AudioItem(file, title, description, source));
        }

        /** Fetches a .pls or .m3u playlist and adds the streams it lists. */
        private void expand(String url, String title, String description) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                if (isCancelled()) {
                    return;
                }
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + c.getResponseCode());
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                // Stream URL -> title (null when the playlist names none), in the playlist's order.
                List<String[]> streams = new ArrayList<>();
                TreeMap<Integer, String[]> pls = new TreeMap<>();
                String extTitle = null;
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    String key = eq > 0 ? line.substring(0, eq).toLowerCase() : "";
                    if (key.matches("(file|title)\\d+")) {
                        // .pls: FileN=url, TitleN=title
                        int n = Integer.parseInt(key.replaceAll("\\D", ""));
                        String[] entry = pls.get(n);
                        if (entry == null) {
                            pls.put(n, entry = new String[2]);
                        }
                        entry[key.startsWith("file") ? 0 : 1] = line.substring(eq + 1);
                    } else if (key.matches("[a-z]+\\d*")) {
                        // .pls: NumberOfEntries, LengthN, Version
                    } else if (line.startsWith("#EXTINF:")) {
                        // .m3u: #EXTINF:length,title before its URL
                        extTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1) : null;
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")) {
                        streams.add(new String[]{line, extTitle});
                        extTitle = null;
                    }
                }
                streams.addAll(pls.values());
                for (int n = 0; n < streams.size(); n++) {
                    String[] stream = streams.get(n);
                    if (stream[0] != null) {
                        String name = stream[1] != null && stream[1].length() > 0 ? stream[1]
                                : streams.size() > 1 ? title + " " + (n + 1) : title;
                        items.add(new AudioItem(new URL(new URL(url), stream[0]).toString(), name,
                                description, AudioItem.Source.LIVE));
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /** The playlist, or null when cancelled or when no track came out of failed fetches. */
        public Playlist build() {
            if (isCancelled() || (failed && items.isEmpty())) {
                return null;
            }
            Playlist pl = new Playlist(new ArrayList<>(items));
            pl.id = ownerClassName;
            pl.title = name;
            int slash = name != null ? name.lastIndexOf('/') : -1;
            pl.audioFolder = slash > 0 ? name.substring(0, slash) : "";
            pl.author = author;
            pl.image = image;
            pl.description = description;
            pl.link = link;
            pl.album = album;
            pl.genre = genre;
            pl.copyright = copyright;
            pl.shuffleMode = shuffleMode;
            pl.repeatMode = repeatMode;
            return pl;
        }
    }

    /**
     * Reads a playlist from, and saves it to, a JSON file in the app's files, with the time it
     * was saved. A manager may set {@link #state} to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the file read by open() was saved. */
        public long timestampMillisecs;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the file and its save time; a file that is no playlist fails the loader.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void open(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    text.write(buffer, 0, n);
                }
            }
            try {
                json = new JSONObject(text.toString("UTF-8"));
                timestampMillisecs = json.getLong("saved");
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
            }
        }

        /** The playlist read by open(). */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                return json != null ? fromJson(json) : null;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                throw new IOException("Save cancelled");
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().put("saved", System.currentTimeMillis()).toString().getBytes("UTF-8"));
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            }
        }

        private boolean start() {
            if (state != State.PENDING) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        private void finish(State end) {
            if (state == State.RUNNING) {
                state = end;
            }
        }
    }
}
