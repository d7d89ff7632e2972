package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current index, the play modes and the screen that owns it.
 * Made only by Playlist.PlaylistBuilder or read back by Playlist.PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a press of next; AUTOMATIC is the end of a track, which repeats under ONE_TRACK. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    public final String id;
    public final String title;
    public PlaylistSource source;
    public String activityClassName;
    /** Asset sub-folder of the tracks; empty when they sit at the top of the assets. */
    public String folder = "";
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * PlaylistLoader saves neither this nor folder, so a playlist read back is Stopped and has the
     * default folder.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    private int currentIndex;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        source = builder.source;
        activityClassName = builder.activityClassName;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        // Copied, so tracks the builder adds later do not reach this playlist.
        items = new ArrayList<AudioItem>(builder.items);
        // -1 for an empty list, where getCurrentItem returns null.
        currentIndex = (items.isEmpty() ? -1 : 0);
    }

    /** True when one of the tracks is a remote playlist, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // parseType throws IllegalArgumentException for a token that names no TrackType.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (PlaylistBuilder.parseType(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; there is no shared state to prepare. */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return (isValidIndex(index) ? items.get(index) : null);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; an index out of range makes getCurrentItem return null.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null ? item.uri : null);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first track that isSameTrack matches.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, told by its id; another object may hold it. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with a null id count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Compared position by position with isSameTrack, not with equals.
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Reorders the tracks; the current track stays current at its new index. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // The current track is found again by equals, not by isSameTrack.
            currentIndex = items.indexOf(current);
        }
    }

    /** Steps back; before the first track it wraps under ALL_TRACKS, else stays. */
    public boolean previous() {
        // For example, at index 0 of 5 tracks under ALL_TRACKS, the index becomes 4.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /** Steps on, or holds the track at its end under ONE_TRACK; false after the last track under OFF. */
    public boolean next(AdvanceMode mode) {
        // The end of a track under ONE_TRACK keeps the index; this is false only for an empty list
        // or an index out of range.
        if (repeatMode == RepeatMode.ONE_TRACK && mode != AdvanceMode.MANUAL) {
            return isValidIndex(currentIndex);
        }
        // For example, at index 4 of 5 tracks: ALL_TRACKS wraps to 0; OFF, and a press of next
        // under ONE_TRACK, stay at 4 and return false.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds a playlist: on the screen from its resource arrays, or in the playlist manager, where
     * each remote playlist (M3U or PLS) is downloaded and its entries added as tracks.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel comes from another thread while tracks are being added.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** The one place where a track_types token is read, e.g. "asset" or "playlist". */
        static AudioItem.TrackType parseType(String token) {
            // For example, " asset " gives ASSET; a token that names no type throws
            // IllegalArgumentException.
            return AudioItem.TrackType.valueOf(token.trim().toUpperCase(Locale.US));
        }

        /** For lists with no remote playlist, so nothing here reaches the network. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Parallel arrays, one entry a track; stops at a cancel, fails at a download error. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a fresh builder moves to RUNNING; a builder that is cancelled, failed or
            // already built adds nothing, because the loop needs RUNNING.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            try {
                // titles, descriptions and types must each be at least as long as files.
                for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                    AudioItem.TrackType type = parseType(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addRemotePlaylist(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Tracks added before the error stay in the builder, but build now returns null.
                state = PlaylistLoader.LoaderState.FAILED;
            }
            return this;
        }

        /** M3U entries are files; PLS entries are live streams. Untitled entries take the list's title. */
        private void addRemotePlaylist(String url, String title, String description) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
            try {
                boolean pls = false;
                String entryTitle = null;
                TreeMap<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
                String line;
                // Cancel is checked once per line; PLS entries read before a cancel are still
                // added below.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    String lower = line.toLowerCase(Locale.US);
                    // From this line on, plain lines are no longer taken as M3U entries; entries
                    // added before it stay.
                    if (lower.equals("[playlist]")) {
                        pls = true;
                    } else if (pls && lower.matches("(file|title)\\d+=.*")) {
                        // For example, "file12=" gives substring(4, 6) = "12" and "title3=" gives
                        // "3"; digits beyond the int range throw NumberFormatException.
                        int number = Integer.parseInt(lower.substring(lower.charAt(0) == 'f' ? 4 : 5, lower.indexOf('=')));
                        String[] entry = plsEntries.get(number);
                        if (entry == null) {
                            entry = new String[2];
                            plsEntries.put(number, entry);
                        }
                        // Slot 0 holds the address and slot 1 the title; a repeated key keeps its
                        // last value.
                        entry[lower.charAt(0) == 'f' ? 0 : 1] = line.substring(line.indexOf('=') + 1);
                    } else if (lower.startsWith("#extinf:")) {
                        // For example, "#EXTINF:123,Artist - Song" gives "Artist - Song". With no
                        // comma, the whole line is taken. The title applies to the next entry
                        // only.
                        entryTitle = line.substring(line.indexOf(',') + 1);
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(entryTitle != null ? entryTitle : title, description, line,
                                AudioItem.TrackType.FILE));
                        entryTitle = null;
                    }
                }
                // The TreeMap gives number order, not file order: file2 comes before file10. An
                // entry with a title but no file is dropped.
                for (String[] entry : plsEntries.values()) {
                    if (entry[0] != null) {
                        items.add(new AudioItem(entry[1] != null ? entry[1] : title, description, entry[0],
                                AudioItem.TrackType.STREAM));
                    }
                }
            } finally {
                reader.close();
            }
        }

        /** Null when adding failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            // A second build makes another Playlist from the same tracks.
            state = PlaylistLoader.LoaderState.DONE;
            return new Playlist(this);
        }

        /** Called from another thread while tracks are added. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's private storage. open reads the
     * file and its modification time, so its age can be checked before readPlaylist parses it.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop the work. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was last written, in milliseconds since the epoch. */
        public long lastModified;
        private Playlist playlist;
        private String text;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void open(Context context, String filename) throws IOException {
            // A cancel made before the call sticks: start leaves CANCELLED, and reading then stops
            // at once.
            start();
            InputStream in = context.openFileInput(filename);
            try {
                lastModified = context.getFileStreamPath(filename).lastModified();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    // Every line gets '\n', the last one included.
                    sb.append(line).append('\n');
                }
                text = sb.toString();
            } finally {
                in.close();
            }
            finish();
        }

        /** Throws IOException when the opened file is not a playlist. */
        public Playlist readPlaylist(Context context) throws IOException {
            // open must run first, since it fills text.
            start();
            try {
                JSONObject json = new JSONObject(text);
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("title", null));
                // Enums are stored by name, so renaming a constant makes files saved earlier fail
                // to read.
                builder.source = PlaylistSource.valueOf(json.getString("source"));
                builder.activityClassName = json.optString("activityClassName", null);
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    builder.items.add(new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.getString("uri"),
                            AudioItem.TrackType.valueOf(track.getString("type"))));
                }
                // The new builder is still PENDING here, so build does not return null.
                playlist = builder.build();
                // Taken from the file without a range check; an index out of range leaves no
                // current item.
                playlist.currentIndex = json.getInt("currentIndex");
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            finish();
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            start();
            JSONObject json = new JSONObject();
            try {
                // With Android's org.json, put with a null value drops the key, so a null title or
                // class name is absent from the file and reads back as null.
                json.put("id", playlist.id).put("title", playlist.title).put("source", playlist.source)
                        .put("activityClassName", playlist.activityClassName)
                        .put("shuffleMode", playlist.shuffleMode).put("repeatMode", playlist.repeatMode)
                        .put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type));
                }
                json.put("tracks", tracks);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // The file is opened only after the JSON is built, so a JSON error leaves the old file
            // in place; MODE_PRIVATE replaces its contents.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            finish();
        }

        private void start() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.RUNNING;
            }
        }

        /**
         * Only RUNNING becomes DONE; FAILED and CANCELLED stay as they are.
         */
        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** True once a read or write failed; that call has thrown as well. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
