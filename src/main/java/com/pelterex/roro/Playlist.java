/*
 * Models a playlist as plain fields and a track list, and moves it between JSON text in private
 * files and memory. Storage turns a playlist into JSON when built for saving, or reads JSON when
 * loading, and a Playlist is then built from the loaded JSON. Expander makes a new playlist from
 * parallel arrays. Both helpers keep a volatile state that another thread may set to CANCELLED,
 * and their loops check it between lines or tracks.
 */
package com.pelterex.roro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. Storage loads and saves one as JSON in the app's private files
 * directory; Expander builds one from arrays of track fields.
 */
public class Playlist
{
    public static class Track
    {
        public final String fileName, title, description, type;

        public Track(String fileName, String title, String description, String type)
        {
            this.fileName = fileName;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id, title, description, author, category, language;
    /**
     * The list is final but mutable; Expander appends to it directly.
     */
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {}

    /** The playlist that storage has loaded. */
    public Playlist(Storage storage, Context context)
    {
        // The storage must have finished loading, because its JSON is set only then; the context
        // is not used.
        this(storage.json);
    }

    private Playlist(JSONObject json)
    {
        // optString gives an empty string for a missing key, so absent fields read as empty rather
        // than null.
        id = json.optString("id");
        title = json.optString("title");
        description = json.optString("description");
        author = json.optString("author");
        category = json.optString("category");
        language = json.optString("language");
        JSONArray array = json.optJSONArray("tracks");
        // A missing tracks array leaves the list empty.
        for (int i = 0; array!=null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("fileName"), track.optString("title"),
                track.optString("description"), track.optString("type")));
        }
    }

    public static class Storage
    {
        public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * This is volatile because PlaylistManager sets CANCELLED from the main thread while load
         * runs on the worker.
         */
        public volatile State state = State.PENDING;
        public long savedTimeMillis;
        private JSONObject json;

        /** Storage to load a playlist. */
        public Storage() {}

        /** Storage to save the playlist. */
        public Storage(Playlist playlist)
        {
            try {
                // org.json drops a key whose value is null, so a null field is saved as absent and
                // reads back as an empty string.
                json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("category", playlist.category).put("language", playlist.language);
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks)
                    array.put(new JSONObject().put("fileName", track.fileName).put("title", track.title)
                        .put("description", track.description).put("type", track.type));
                json.put("tracks", array);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() { return state == State.CANCELLED; }

        /** Reads the file, stopping early once state is set to CANCELLED. */
        public void load(Context context, String path) throws IOException
        {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(path), "UTF-8"))) {
                // Cancellation is checked before each line, so a cancelled load stops within one
                // line of reading and returns with state CANCELLED and no JSON.
                for (String line; !isCancelled() && (line = reader.readLine())!=null; )
                    text.append(line).append('\n');
                if (isCancelled()) return;
                json = new JSONObject(text.toString());
                // A file with no savedTimeMillis fails here with JSONException and becomes FAILED.
                savedTimeMillis = json.getLong("savedTimeMillis");
                state = State.FINISHED;
            } catch (JSONException e) {
                // Only JSON errors set FAILED; a missing file or a read error propagates with the
                // state still RUNNING.
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + path, e);
            }
        }

        public void save(Context context, String path) throws IOException
        {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(path, Context.MODE_PRIVATE)) {
                savedTimeMillis = System.currentTimeMillis();
                // savedTimeMillis is written into the same JSON object, so a later save through
                // this Storage replaces it.
                out.write(json.put("savedTimeMillis", savedTimeMillis).toString().getBytes("UTF-8"));
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    public static class Expander
    {
        public enum State { PENDING, RUNNING, CANCELLED, FINISHED }

        public volatile State state = State.PENDING;
        public String description, author, category, language;
        private final Playlist playlist = new Playlist();

        public Expander(String id, String title)
        {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * This may be called from another thread; addTracks and build see it through the volatile
         * state.
         */
        public void cancel() { state = State.CANCELLED; }

        public boolean isCancelled() { return state == State.CANCELLED; }

        /** Adds a track for each index that all four arrays have, until cancelled. */
        public Expander addTracks(String[] fileNames, String[] titles, String[] descriptions, String[] types)
        {
            // Only the first call moves PENDING to RUNNING. A call after cancellation keeps
            // CANCELLED and adds nothing.
            if (state == State.PENDING) state = State.RUNNING;
            // Arrays of lengths 10, 10, 10 and 8 give 8 tracks, and the extra entries are ignored.
            int count = Math.min(Math.min(fileNames.length, titles.length), Math.min(descriptions.length, types.length));
            for (int i = 0; i < count && !isCancelled(); i++)
                playlist.tracks.add(new Track(fileNames[i], titles[i], descriptions[i], types[i]));
            // Tracks from earlier calls remain, and returning this lets build be chained.
            return this;
        }

        public Playlist build()
        {
            // The metadata is copied at build time, so the public fields must be set before build
            // is called.
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.language = language;
            // A cancelled expander keeps CANCELLED but still returns the partial playlist.
            if (!isCancelled()) state = State.FINISHED;
            return playlist;
        }
    }
}
