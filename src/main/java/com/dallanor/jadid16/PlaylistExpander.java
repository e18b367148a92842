package com.dallanor.jadid16;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a new playlist from a template's strings and tracks, followed by one track per index of
 * four string arrays.
 */
public class PlaylistExpander extends PlaylistJob {
    private final String id, title;
    private String description, date, creator;
    private List<Playlist.Track> tracks = new ArrayList<>();
    private String[] names, titles, descriptions, types;

    public PlaylistExpander(String id_it, String title_it) { id = id_it; title = title_it; }

    public PlaylistExpander withDescription(String description_it) { description = description_it; return this; }
    public PlaylistExpander withDate(String date_it) { date = date_it; return this; }
    public PlaylistExpander withCreator(String creator_it) { creator = creator_it; return this; }
    public PlaylistExpander withTracks(List<Playlist.Track> tracks_it) { tracks = tracks_it; return this; }
    public PlaylistExpander withTrackResources(String[] names_it, String[] titles_it, String[] descriptions_it, String[] types_it) {
        names = names_it; titles = titles_it; descriptions = descriptions_it; types = types_it; return this;
    }

    /**
     * Returns null when the arrays differ in length (FAILED) or when cancelled (CANCELLED).
     */
    public Playlist build() {
        if(isCancelled()) return null;
        state = JobState.RUNNING;
        if(titles.length != names.length || descriptions.length != names.length || types.length != names.length) {
            state = JobState.FAILED; return null;
        }
        List<Playlist.Track> result = new ArrayList<>(tracks);
        for(int i = 0; i < names.length; i++) {
            if(isCancelled()) return null;                  // CANCEL arrived from the main thread.
            result.add(new Playlist.Track(names[i], titles[i], descriptions[i], types[i]));
        }
        if(isRunning()) state = JobState.DONE;
        return new Playlist(id, title, description, date, creator, result);
    }

    public void cancel() { state = JobState.CANCELLED; }
}
