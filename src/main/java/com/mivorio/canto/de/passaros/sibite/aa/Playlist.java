package com.mivorio.canto.de.passaros.sibite.aa;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, built from its resource arrays by the screen (PlaylistBuilder) or by
 * its playlist manager, which also reads and writes it as a file (PlaylistLoader). AudioService
 * plays it.
 * <p>
 * Indexes are row indexes: getItem(i) keeps the order the tracks were added in. The shuffle mode
 * only changes the play order that next and previous follow; shuffle() draws a new one.
 * <p>
 * The public String fields other than id and folder are metadata that the playlist managers carry
 * from one playlist to the expanded one. PlaylistBuilder has the same fields under the same
 * names, and the playlist file keeps them.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track finished, which
     * repeats it under RepeatMode.ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** How a playlist came about; the screens build theirs from resources. */
    public enum PlaylistSource { AUTOMATIC }

    /** Class name of the screen that owns the playlist. */
    public String id;
    /** Asset folder that asset track uris are relative to. */
    public String folder;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String options;
    public String artist;
    public String album;
    public String albumArtist;
    public String genre;
    public String artwork;
    public String coverImage;
    public String image;
    public String iconUrl;
    public String category;
    public String link;
    public String url;
    public String path;
    public String sourcePath;
    public String location;
    public String creator;
    public String ownerId;
    public String info;
    public String annotation;
    public String copyright;
    public String licence;
    public String publicDomainRecording;
    public String serverSideCopyright;
    public String test;
    public String created;
    public String sortOrder;
    public String defaultEnabledFilter;
    public String headItems;
    public String tailItems;
    public String extra;
    public String flags;
    public String settings;
    public String autoPlay;
    public String autoAdvance;
    public String currentPosition;

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** What the player does with this playlist, as the screens last saw it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order under ShuffleMode.SHUFFLE: row indexes. */
    private int[] order = new int[0];
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Tells whether a screen's playlist is expandable, from its track_types and track_files
     * arrays. An entry is expandable when it is a remote file or a live stream with an address:
     * it points outside the app. A playlist with at least one such entry is built by the playlist
     * manager (EXPAND), kept in a file for a day and rebuilt on refresh; one of asset entries
     * only is built straight from the arrays.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            final AudioItem.TrackType type = AudioItem.TrackType.fromName(i < types.length ? types[i] : null);
            if (type != AudioItem.TrackType.ASSET && !TextUtils.isEmpty(files[i])) {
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

    /** The item at a row, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at a row, or null for an invalid index. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The row of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes a row current; an invalid index leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The row of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The row of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. Under RepeatMode.ONE_TRACK a finished track
     * (AdvanceReason.AUTOMATIC) is played again. After the last track the playlist wraps to the
     * first under RepeatMode.ALL_TRACKS and otherwise stays on the last one.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1) {
            return;
        }
        int position = playPosition(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            position = 0;
        }
        currentIndex = rowAt(position);
    }

    /**
     * Moves to the previous track in play order. Before the first track the playlist wraps to the
     * last under RepeatMode.ALL_TRACKS and otherwise stays on the first one.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = playPosition(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = rowAt(position);
    }

    /** Draws a new play order for ShuffleMode.SHUFFLE. The current track stays current. */
    public void shuffle() {
        final List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            rows.add(i);
        }
        Collections.shuffle(rows);
        for (int i = 0; i < order.length; i++) {
            order[i] = rows.get(i);
        }
    }

    /** The same playlist: both belong to the same screen. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks in the same shuffle order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < order.length; i++) {
            if (!items.get(order[i]).isSameAs(other.items.get(other.order[i]))) {
                return false;
            }
        }
        return true;
    }

    private int playPosition(int row) {
        if (row == -1 || shuffleMode != ShuffleMode.SHUFFLE) {
            return row;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == row) {
                return i;
            }
        }
        return -1;
    }

    private int rowAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private void resetOrder() {
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** The public String fields: id, folder and the metadata. */
    private static List<Field> stringFields() {
        final List<Field> fields = new ArrayList<Field>();
        for (Field field : Playlist.class.getFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    private JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        try {
            for (Field field : stringFields()) {
                json.put(field.getName(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new JSONException(e.toString());
        }
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        final JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            final JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("type", item.type.name());
            tracks.put(track);
        }
        json.put("items", tracks);
        final JSONArray playOrder = new JSONArray();
        for (int row : order) {
            playOrder.put(row);
        }
        json.put("order", playOrder);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        final Playlist playlist = new Playlist();
        try {
            for (Field field : stringFields()) {
                field.set(playlist, json.has(field.getName()) ? json.getString(field.getName()) : null);
            }
        } catch (IllegalAccessException e) {
            throw new JSONException(e.toString());
        }
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        final JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            final JSONObject track = tracks.getJSONObject(i);
            final AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        playlist.resetOrder();
        final JSONArray playOrder = json.getJSONArray("order");
        if (playOrder.length() == playlist.order.length) {
            for (int i = 0; i < playOrder.length(); i++) {
                playlist.order[i] = playOrder.getInt(i);
            }
        }
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Builds a playlist: a screen sets id, folder, source and modes and adds its resource arrays
     * (fromResources); a playlist manager copies the metadata of the playlist it expands and adds
     * the arrays themselves (addTracks). A manager builds on its worker thread and may cancel
     * from the main thread; a cancelled build returns null.
     */
    public static class PlaylistBuilder {
        public String id;
        public String folder;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String options;
        public String artist;
        public String album;
        public String albumArtist;
        public String genre;
        public String artwork;
        public String coverImage;
        public String image;
        public String iconUrl;
        public String category;
        public String link;
        public String url;
        public String path;
        public String sourcePath;
        public String location;
        public String creator;
        public String ownerId;
        public String info;
        public String annotation;
        public String copyright;
        public String licence;
        public String publicDomainRecording;
        public String serverSideCopyright;
        public String test;
        public String created;
        public String sortOrder;
        public String defaultEnabledFilter;
        public String headItems;
        public String tailItems;
        public String extra;
        public String flags;
        public String settings;
        public String autoPlay;
        public String autoAdvance;
        public String currentPosition;

        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Row to make current; -1 makes the first track in play order current. */
        public int currentIndex = -1;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /** For a screen: the id defaults to the screen's class name. */
        public PlaylistBuilder(Context context) {
            id = context.getClass().getName();
        }

        /** For a playlist manager, which names the playlist it expands. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of files; the other arrays give its title, description and
         * track type ("asset", "remote" or "stream") at the same index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromName(entry(types, i))));
            }
            return this;
        }

        /** addTracks with the string arrays of these resource ids. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        /** The playlist, or null when the build was cancelled. */
        public Playlist build() {
            running = true;
            try {
                final Playlist playlist = new Playlist();
                for (Field field : stringFields()) {
                    try {
                        field.set(playlist, PlaylistBuilder.class.getField(field.getName()).get(this));
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                for (AudioItem track : tracks) {
                    if (cancelled) {
                        return null;
                    }
                    playlist.items.add(track);
                }
                playlist.resetOrder();
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                if (playlist.isValidIndex(currentIndex)) {
                    playlist.currentIndex = currentIndex;
                } else if (!playlist.items.isEmpty()) {
                    playlist.currentIndex = playlist.rowAt(0);
                }
                return cancelled ? null : playlist;
            } finally {
                running = false;
                finished = true;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not started yet. */
        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads (load, then toPlaylist) or writes (save) a playlist file in the app's files
     * directory, with the time it was saved. The state may be set to CANCELLED from another
     * thread while a read runs; the read then stops and keeps that state.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads a playlist file. A missing file throws FileNotFoundException; a file that is not
         * a playlist leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.READING;
            final String text;
            try {
                final InputStream in = context.openFileInput(filename);
                try {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                        bytes.write(buffer, 0, count);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                final JSONObject file = new JSONObject(text);
                timestamp = file.getLong("timestamp");
                json = file.getJSONObject("playlist");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
            }
        }

        /** The playlist that load read, or null when none was read. */
        public Playlist toPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                return fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                return null;
            }
        }

        /** Writes the playlist given to the constructor to a file, stamped with the time now. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            try {
                final JSONObject file = new JSONObject();
                timestamp = System.currentTimeMillis();
                file.put("timestamp", timestamp);
                file.put("playlist", playlist.toJson());
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e.toString());
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private void finish(LoaderState result) {
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.READING || state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
