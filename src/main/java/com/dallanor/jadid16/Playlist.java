package com.dallanor.jadid16;

import java.util.List;

// A playlist: its id, title, description, date and creator, and its tracks in order.
public class Playlist {
    private final String id, title, description, date, creator;
    private final List<Track> tracks;

    public Playlist(String id_it, String title_it, String description_it, String date_it, String creator_it, List<Track> tracks_it) {
        id = id_it; title = title_it; description = description_it; date = date_it; creator = creator_it; tracks = tracks_it;
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getDate() { return date; }
    public String getCreator() { return creator; }
    public List<Track> getTracks() { return tracks; }

    // One track: its file name, title, description and type.
    public static class Track {
        public final String name, title, description, type;

        public Track(String name_it, String title_it, String description_it, String type_it) {
            name = name_it; title = title_it; description = description_it; type = type_it;
        }
    }
}
