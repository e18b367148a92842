package com.dallanor.jadid16;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads and saves a playlist as JSON in the app's files folder: the time it was saved, the
 * playlist's five strings and its tracks.
 */
public class PlaylistFile extends PlaylistJob {
    public long timestamp;                                  // Time (ms) the file was saved.
    private Playlist playlist;                              // Playlist to save, or the one loaded.

    public PlaylistFile() { }
    public PlaylistFile(Playlist playlist_it) { playlist = playlist_it; }

    /**
     * A missing file throws FileNotFoundException, another read error IOException. Content that
     * is no playlist leaves the job FAILED.
     */
    public void load(Context context_it, String name_it) throws IOException {
        if(isCancelled()) return;
        state = JobState.RUNNING;
        File file = new File(context_it.getFilesDir(), name_it);
        if(!file.exists()) throw new FileNotFoundException(file.getPath());
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try { JSONObject json = new JSONObject(text);
            JSONArray tracks_json = json.getJSONArray("tracks");
            List<Playlist.Track> tracks = new ArrayList<>();
            for(int i = 0; i < tracks_json.length(); i++) {
                if(isCancelled()) return;                   // CANCEL arrived from the main thread.
                JSONObject track = tracks_json.getJSONObject(i);
                tracks.add(new Playlist.Track(track.optString("name", null), track.optString("title", null),
                                              track.optString("description", null), track.optString("type", null)));
            }
            timestamp = json.getLong("timestamp");
            playlist = new Playlist(json.optString("id", null), json.optString("title", null), json.optString("description", null),
                                    json.optString("date", null), json.optString("creator", null), tracks);
        } catch (JSONException e) {                         // No playlist.
            state = JobState.FAILED; return;
        }
        if(isRunning()) state = JobState.DONE;
    }

    public Playlist toPlaylist(Context context_it) { return playlist; }

    // Writes the playlist with the current time as its timestamp.
    public void save(Context context_it, String name_it) throws IOException {
        state = JobState.RUNNING;
        timestamp = System.currentTimeMillis();
        try { JSONArray tracks = new JSONArray();
            for(Playlist.Track track : playlist.getTracks())
                tracks.put(new JSONObject().put("name", track.name).put("title", track.title).put("description", track.description).put("type", track.type));
            JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.getId()).put("title", playlist.getTitle())
                    .put("description", playlist.getDescription()).put("date", playlist.getDate()).put("creator", playlist.getCreator()).put("tracks", tracks);
            Files.write(new File(context_it.getFilesDir(), name_it).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            state = JobState.FAILED; throw new IOException(e);
        }
        state = JobState.DONE;
    }
}
