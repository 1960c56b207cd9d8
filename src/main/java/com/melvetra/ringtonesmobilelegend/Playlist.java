package com.melvetra.ringtonesmobilelegend;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index, play modes and, in shuffle mode, a random
 * play order over the list. Its nested classes build it
 * from resources, expand its remote playlist files and keep it in a JSON file.
 */
class Playlist {

    /** Track type of a remote .m3u or .pls file whose entries must be fetched. */
    static final String TYPE_PLAYLIST = "playlist";

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum UpdateMode { AUTOMATIC }

    enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The playlist's key, e.g. "Audio300453/playlist_783603_245788_300453". */
    final String id;
    /** The key's part before '/': the assets folder of the screen's sound files. */
    final String folder;
    String name;
    String version = "";
    String author = "";
    String description = "";
    String comment = "";
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. Some methods treat any index outside the list the same way.
     */
    private int currentIndex = -1;
    /** The track indexes in the order they play in SHUFFLE mode; null until one is drawn. */
    private List<Integer> playOrder;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // Only the first '/' splits the key. For example,
        // "Audio300453/playlist_783603_245788_300453" gives the folder "Audio300453", and a key
        // with no '/' gives "".
        int slash = id.indexOf('/');
        folder = slash >= 0 ? id.substring(0, slash) : "";
    }

    /**
     * Returns true when one of the entries is a remote playlist file that must be fetched.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);

        for (int i = 0; i < types.length; i++) {
            // A "playlist" entry with an empty file name is not counted, which matches what the
            // expander skips. files must be at least as long as types.
            if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a newly loaded or expanded playlist is merged with the player's. An
     * expansion leaves nothing behind in this class (its manager holds the result), so there is
     * nothing to clear.
     */
    static void prepareFile() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns the track at the index, or null when the index is not valid.
     */
    AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUrl(int index) {
        return itemAt(index).url;
    }

    /**
     * Returns the index of the current track, -1 when there is none.
     */
    int currentIndex() {
        return currentIndex;
    }

    /**
     * Makes the index the current track. In SHUFFLE mode a track other than the current one
     * starts a new play order, drawn when it is first needed.
     */
    void setCurrentIndex(int index) {
        // Dropping the order makes the next move draw a fresh one with the new track first.
        // Otherwise next and previous would go on from its place in the old order.
        if (index != currentIndex && shuffleMode == ShuffleMode.SHUFFLE) {
            playOrder = null;
        }
        currentIndex = index;
    }

    AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * Returns true when the index is the current track and the player has it (preparing,
     * playing or paused).
     */
    boolean isPlayingIndex(int index) {
        return index == currentIndex && playbackState != AudioService.PlaybackState.Stopped;
    }

    /**
     * Returns true when the other playlist is the same logical list (same key).
     */
    boolean matches(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * Returns true when the other playlist is this one, or has the same key and the same tracks
     * in the same order.
     */
    boolean isSame(Playlist other) {
        return other == this || (matches(other) && isSameContent(other));
    }

    boolean isSameContent(Playlist other) {
        // Checking the sizes first keeps other.items.get(i) in range in the loop.
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.tracksMatch(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the track indexes in the order they play: the play order in SHUFFLE mode (drawn
     * when there is none yet), else the list order.
     */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order drawn for a different number of tracks is redrawn, so each index appears
            // exactly once.
            if (playOrder == null || playOrder.size() != items.size()) {
                shuffle();
            }
            return playOrder;
        }
        // Leaving SHUFFLE discards the old order, so returning to SHUFFLE draws a new one.
        playOrder = null;
        List<Integer> order = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in the play order: a track that ended is repeated in ONE_TRACK
     * mode, and the last track wraps to the first in ALL_TRACKS mode. With no current track it
     * goes to the first.
     *
     * @return true when the current index is now a track to play.
     */
    boolean advance(AdvanceReason reason) {
        // ONE_TRACK repeats only when a track ends. It returns true without moving, while a manual
        // next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    /**
     * Moves to the previous track in the play order; the first wraps to the last in ALL_TRACKS
     * mode.
     *
     * @return true when the current index moved.
     */
    boolean previous() {
        return move(-1);
    }

    /**
     * Moves the current index by step places in the play order, wrapping around the ends only
     * in ALL_TRACKS mode. With no current track it goes to the first of the order.
     */
    private boolean move(int step) {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = order();
        // -1 when there is no current track or the index is out of range.
        int position = order.indexOf(currentIndex);

        // With no current track, both next and previous go to the first track of the order.
        if (position < 0) {
            currentIndex = order.get(0);
            return true;
        }
        position += step;

        if (position < 0 || position >= order.size()) {
            // At either end without ALL_TRACKS, the index stays where it is and false is returned.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // The step is ±1, so adding the size once is enough. With 5 tracks, -1 becomes
            // (-1+5)%5 = 4 and 5 becomes 10%5 = 0.
            position = (position + order.size()) % order.size();
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Draws a new random play order over all the tracks; the list keeps its order, and the
     * current track stays current and comes first.
     */
    void shuffle() {
        playOrder = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            playOrder.add(i);
        }
        Collections.shuffle(playOrder);

        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value. remove(int) would remove the element at
            // that position instead.
            playOrder.remove(Integer.valueOf(currentIndex));
            // Putting the current track first means a shuffle never replays it right away.
            // Previous from it stops unless the mode is ALL_TRACKS.
            playOrder.add(0, currentIndex);
        }
    }

    private static String readText(InputStream in) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            String line;

            // readLine drops "\n" and "\r\n", so every line, including the last, ends with one
            // '\n'.
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
            return text.toString();
        }
    }

    /**
     * Builds a playlist from the screen's resource arrays, or an empty one that only carries
     * the key and modes (the playlist manager then expands it).
     */
    static class PlaylistBuilder {
        String key;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;

        private final List<AudioItem> items = new ArrayList<>();

        PlaylistBuilder(Context context) {
        }

        /**
         * Adds one track per entry of the four arrays (of the same length).
         */
        PlaylistBuilder withResources(Context context, int filesRes, int titlesRes,
                                      int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);

            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(types[i], files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        Playlist build() {
            // The copy keeps the built playlist unaffected by later withResources calls.
            Playlist playlist = new Playlist(key, "", new ArrayList<>(items));
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so no track is pinned to the front of the order.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Loads a playlist from, or saves it to, a JSON file in the app's files directory.
     */
    static class PlaylistFile {
        enum PlaylistFileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED state set by another thread is seen after the file is read.
         */
        volatile PlaylistFileState state = PlaylistFileState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        long timestamp;

        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; throws FileNotFoundException when there is none.
         */
        void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.LOADING;
            try {
                // A missing file makes openFileInput throw FileNotFoundException, which the
                // IOException branch turns into FAILED.
                JSONObject json = new JSONObject(readText(context.openFileInput(filename)));

                // A load cancelled during the read keeps the state CANCELLED and leaves playlist
                // and timestamp unchanged.
                if (state != PlaylistFileState.CANCELLED) {
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                    state = PlaylistFileState.LOADED;
                }
            }
            catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                // JSON errors are wrapped so callers handle a single IOException type.
                throw new IOException(e);
            }
            catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = PlaylistFileState.SAVING;
            try {
                long now = System.currentTimeMillis();
                // The JSON is built before the file is opened. A JSONException therefore leaves
                // the existing file as it was.
                byte[] data = toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8);

                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                // The timestamp changes only after the write has succeeded.
                timestamp = now;
                state = PlaylistFileState.SAVED;
            }
            catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        Playlist createPlaylist(Context context) {
            return playlist;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        boolean isLoading() {
            return state == PlaylistFileState.LOADING;
        }

        boolean isSaving() {
            return state == PlaylistFileState.SAVING;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();

            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("type", item.type)
                        .put("url", item.url)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year));
            }
            return new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("version", playlist.version)
                    .put("author", playlist.author)
                    .put("description", playlist.description)
                    .put("comment", playlist.comment)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // type and url are required and getString throws without them. The other fields
                // fall back to "".
                items.add(new AudioItem(item.getString("type"), item.getString("url"),
                        item.optString("title"), item.optString("description"),
                        item.optString("artist"), item.optString("album"), item.optString("year")));
            }
            Playlist playlist = new Playlist(json.getString("id"), json.optString("name"), items);
            playlist.version = json.optString("version");
            playlist.author = json.optString("author");
            playlist.description = json.optString("description");
            playlist.comment = json.optString("comment");
            // The names must match the enum constants exactly, as written by name() in toJson.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // Restored as stored, with no check against the number of tracks.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }

    /**
     * Builds a playlist from the resource arrays, replacing each entry of type "playlist" by the
     * entries of the remote .m3u or .pls file it names. It runs on a worker thread; a failed
     * fetch makes build() return null.
     */
    static class PlaylistExpander {
        /**
         * 15 s, used both for connecting and for each read.
         */
        private static final int TIMEOUT_MS = 15000;
        private static final Pattern PLS_LINE =
                Pattern.compile("(file|title|length)(\\d+)=(.*)", Pattern.CASE_INSENSITIVE);

        String version = "";
        String author = "";
        String description = "";
        String comment = "";

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These fields are volatile because cancel() and the status checks run on threads other
         * than addItems.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean failed;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander addItems(String[] files, String[] titles, String[] descriptions,
                                  String[] types) {
            started = true;
            try {
                // A cancel is noticed between entries. A fetch in progress is ended by the
                // disconnect in cancel().
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (TYPE_PLAYLIST.equals(types[i])) {
                        // An entry with no file name has nothing to fetch; isExpandable skips it too.
                        if (files[i].length() > 0) {
                            fetch(files[i], titles[i], descriptions[i]);
                        }
                    }
                    else {
                        items.add(new AudioItem(types[i], files[i], titles[i], descriptions[i]));
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                // One failed fetch ends the whole expansion, and build() then drops the entries
                // already added.
                failed = true;
            }
            catch (RuntimeException e) {
                // A connection that cancel() disconnects from another thread may fail this way.
                if (!cancelled) {
                    throw e;
                }
            }
            finally {
                // Set on every exit, so isRunning() turns false after a failure or cancel too.
                finished = true;
            }
            return this;
        }

        /**
         * Returns the expanded playlist, or null when a fetch failed or the expansion was
         * cancelled.
         */
        Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.version = version;
            playlist.author = author;
            playlist.description = description;
            playlist.comment = comment;
            return playlist;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return started && !finished;
        }

        /**
         * Stops the expansion; a fetch in progress is disconnected.
         */
        void cancel() {
            cancelled = true;
            // The volatile field is read once, so fetch clearing it between the check and the
            // disconnect cannot cause a null dereference.
            HttpURLConnection current = connection;

            if (current != null) {
                current.disconnect();
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        private void fetch(String url, String title, String description) throws IOException {
            URL base = new URL(url);
            HttpURLConnection current = (HttpURLConnection) base.openConnection();
            // Published before connecting, so cancel() can break a connect or read that is
            // blocking.
            connection = current;
            current.setConnectTimeout(TIMEOUT_MS);
            current.setReadTimeout(TIMEOUT_MS);
            try {
                int code = current.getResponseCode();

                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                // The byte order mark is removed so a first line such as "[playlist]" or "#EXTM3U"
                // reads cleanly.
                String text = readText(current.getInputStream()).replace("\uFEFF", "");
                String[] lines = text.split("\n");

                // A file is read as .pls when "[playlist]" appears anywhere in it, in any case.
                // Everything else is read as .m3u.
                if (text.toLowerCase(Locale.US).contains("[playlist]")) {
                    addPls(base, lines, title, description);
                }
                else {
                    addM3u(base, lines, title, description);
                }
            }
            finally {
                current.disconnect();
                connection = null;
            }
        }

        /**
         * Adds the entries of an .m3u file: every line that is not a comment, titled by the
         * #EXTINF line before it when there is one.
         */
        private void addM3u(URL base, String[] lines, String title, String description)
                throws IOException {
            String entryTitle = title;
            int length = 0;

            for (String line : lines) {
                line = line.trim();

                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:" is 8 characters. "#EXTINF:123,Song" gives length 123 and title
                    // "Song", and "#EXTINF:-1,Radio" gives -1, a live stream.
                    length = parseLength(line.substring(8, comma >= 0 ? comma : line.length()));
                    String extTitle = comma >= 0 ? line.substring(comma + 1).trim() : "";
                    entryTitle = extTitle.length() > 0 ? extTitle : title;
                }
                else if (line.length() > 0 && !line.startsWith("#")) {
                    addEntry(base, line, entryTitle, description, length);
                    // An #EXTINF title and length apply only to the next entry.
                    entryTitle = title;
                    length = 0;
                }
            }
        }

        /**
         * Adds the entries of a .pls file (FileN=, TitleN=, LengthN=) in the order of N.
         */
        private void addPls(URL base, String[] lines, String title, String description)
                throws IOException {
            // The TreeMap orders entries by N as a number, so File10 comes after File2 whatever
            // the line order.
            Map<Integer, String[]> entries = new TreeMap<>();

            for (String line : lines) {
                Matcher matcher = PLS_LINE.matcher(line.trim());

                if (matcher.matches()) {
                    Integer number = Integer.valueOf(matcher.group(2));
                    String[] entry = entries.get(number);

                    if (entry == null) {
                        entry = new String[3];
                        entries.put(number, entry);
                    }
                    String key = matcher.group(1).toLowerCase(Locale.US);
                    // Field slots: 0 is the file, 1 the title, 2 the length.
                    int field = key.equals("file") ? 0 : key.equals("title") ? 1 : 2;
                    entry[field] = matcher.group(3).trim();
                }
            }
            for (String[] entry : entries.values()) {
                // Numbers that have only a Title or a Length line add no track.
                if (entry[0] != null) {
                    String entryTitle = entry[1] != null && entry[1].length() > 0 ? entry[1] : title;
                    addEntry(base, entry[0], entryTitle, description, parseLength(entry[2]));
                }
            }
        }

        /**
         * Adds one entry, relative to the playlist file's URL. A length of -1 marks a live
         * stream; with no length, a URL whose path has no file extension is taken as one.
         */
        private void addEntry(URL base, String entry, String title, String description,
                              int length) throws IOException {
            URL url = new URL(base, entry);
            String path = url.getPath();
            // With no length, "/music/a.mp3" is a file URL, because its last '.' comes after its
            // last '/'. "/live" and "/v1.2/stream" are streams.
            boolean live = length < 0
                    || (length == 0 && path.lastIndexOf('.') <= path.lastIndexOf('/'));
            items.add(new AudioItem(live ? AudioItem.TYPE_STREAM : AudioItem.TYPE_URL,
                    url.toString(), title, description));
        }

        /**
         * Returns the length in seconds at the start of the text, 0 when it is unknown.
         */
        private static int parseLength(String text) {
            try {
                // "123 sec" gives 123, and "-1" gives -1. Empty or non-numeric text throws, so the
                // result is 0.
                return text == null ? 0 : Integer.parseInt(text.trim().split("\\s+")[0]);
            }
            catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}
