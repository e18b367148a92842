/*
 * Handles load, expand and save requests for playlists one at a time on an IntentService worker
 * thread, and broadcasts a result for each under this class's own action names. Every step records
 * a PlaylistStatus both in a field and in SharedPreferences, so static helpers can read progress
 * without holding an instance. The most recently loaded or expanded playlist sits in a static
 * field that EXPAND uses as its template and SAVE writes out. CANCEL is acted on in
 * onStartCommand, and onHandleIntent checks for it between steps.
 */
package com.dallanor.jadid16;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Its work runs on IntentService's one background thread, while onStartCommand and onDestroy run
 * on the main thread. That split is why the instance fields below are volatile.
 */
public class Audio63412_PlaylistManager extends IntentService {
    /**
     * This is a separate static field from any other manager class, and it is replaced only when a
     * LOAD or EXPAND succeeds. Failed or cancelled requests keep the old value.
     */
    private static Playlist currentPlaylist = null;                         // Currently loaded playlist, shared by all instances.
    /**
     * A new object is created for every load and save. The main thread may set its state to
     * CANCELLED while the worker is using it.
     */
    private volatile PlaylistFile playlistFile;                             // PlaylistFile object for loading/saving
    private volatile PlaylistExpander expander;                             // PlaylistExpander object for expansion.
    /**
     * Once set true by CANCEL, nothing in this class resets it. Later LOAD and EXPAND requests on
     * this instance are then reported as cancelled.
     */
    private volatile boolean cancelled = false;                             // App requests cancellation.
    /**
     * broadcastError and the PLAYLIST_NOT_LOADED extra report this value. onDestroy compares it
     * with SAVING before touching the file job.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;        // Last status set by this service.
    
    // Constructor.
    public Audio63412_PlaylistManager() { super("Audio63412_PlaylistManager"); }
    
    // Accessor for the current playlist, shared by all instances of this service.
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Yields a playlist only if loading finished and the age test passed, and yields null for
     * every other outcome. It sets STALE, FRESH, NOT_FOUND or ERROR_LOADING along the way.
     */
    private Playlist loadPlaylist(String playlistURL_it, long maxAgeMilliseconds_it) {
        Playlist result = null;
        playlistFile = new PlaylistFile(); if(playlistFile == null) return result; // (Creation should never fail.)

        // The time is taken before loading, so age is measured against the start of the request.
        try { long startTime = System.currentTimeMillis();          // Get start time so we can check for staleness.
            playlistFile.load(this, playlistURL_it);            // Try to load the playlist.
            // Status is not changed on this path, so the caller sees LOADING when it broadcasts
            // PLAYLIST_NOT_LOADED.
            if(playlistFile.isCancelled() || playlistFile.isFailed()) return result; // Cancelled or failed: return null.
            
            // For example, with maxAge 3600000 and age 5000000, the playlist is STALE and
            // discarded. With maxAge 0 the same age gives FRESH.
            long age = startTime - playlistFile.timestamp;         // Age of the playlist in milliseconds.
            // Check for staleness, but only when the second argument is greater than 0.
            // Staleness-check can be ignored by setting argument to 0 or less.
            if(maxAgeMilliseconds_it > 0 && (age < 0 || age > maxAgeMilliseconds_it)) {
                setStatus(PlaylistStatus.STALE);        // Report on status in case anybody is listening.
            } else {
                result = playlistFile.toPlaylist(this);     // Create playlist from parsed data.
                setStatus(PlaylistStatus.FRESH);        // Report about status in case anybody is listening.
            }
        } catch (FileNotFoundException e) {                 // File not found?
            // FileNotFoundException extends IOException, so it has to be caught first to get its
            // own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);  // Report about status in case anybody is listening.
        } catch (IOException e) {                           // Some other error?
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }
    
    /**
     * Static, so callers need only a context. It returns UNKNOWN when the STATUS key has never
     * been written to this class's preferences file.
     */
    static PlaylistStatus readStatus(ContextWrapper context_it) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context_it.getSharedPreferences("com.dallanor.jadid16.Audio63412.PlaylistManager", Context.MODE_PRIVATE); // Restore status from shared prefs.
        if (sp != null && sp.contains("STATUS")) {
            // A stored string that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    static void setCurrentPlaylist(Playlist playlist_it) { currentPlaylist = playlist_it; }
    
    /**
     * Input is checked first. A null playlist or a null or empty name sets ERROR_SAVING and
     * broadcasts ERROR without creating a file object.
     */
    private void savePlaylist(Playlist playlist_it, String playlistURL_it) {
        if(playlist_it == null || playlistURL_it == null || "".equals(playlistURL_it)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistURL_it, null); return;
        }
        // Recording SAVING before the write lets isSavingOrExpanding report it and keeps onDestroy
        // from cancelling the write.
        setStatus(PlaylistStatus.SAVING);                       // Report about status in case anybody is listening.
        playlistFile = new PlaylistFile(playlist_it);           // PlaylistFile object.
        if(playlistFile == null) return;                        // Can never happen.
        try { playlistFile.save(this, playlistURL_it);             // Try to save the playlist.
            setStatus(PlaylistStatus.SAVED);                    // Report about status in case anybody is listening.
            Intent results = new Intent();
            results.setAction("com.dallanor.jadid16.Audio63412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            results.addCategory(Intent.CATEGORY_DEFAULT);
            results.putExtra("com.dallanor.jadid16.PlaylistManager.extra.FILENAME", playlistURL_it);
            sendBroadcast(results);                             // Try to let any listening activities know.
        } catch (IOException e) {                               // Some error?
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);             // Report on error in case anybody is listening.
            broadcastError(playlistURL_it, null);
        }
    }
    
    /**
     * The synchronous commit() means the persisted status matches the field by the time this
     * method returns.
     */
    private void setStatus(PlaylistStatus status_it) {
        this.status = status_it;                                // Remember locally, and persist in shared prefs.
        SharedPreferences sp = this.getSharedPreferences("com.dallanor.jadid16.Audio63412.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null) { SharedPreferences.Editor editor = sp.edit();
            if(editor != null) { editor.putString("STATUS", status_it.name());
                // commit() writes synchronously, so the status is up-to-date when this returns.
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra is read from the field at send time, so every caller sets the status first.
     * Null arguments are omitted from the intent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent results = new Intent();
        results.setAction("com.dallanor.jadid16.Audio63412.PlaylistManager.broadcast.ERROR");
        results.addCategory(Intent.CATEGORY_DEFAULT);
        results.putExtra("com.dallanor.jadid16.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) results.putExtra("com.dallanor.jadid16.PlaylistManager.extra.FILENAME", filename);
        if(playlistID != null) results.putExtra("com.dallanor.jadid16.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(results);
    }
    
    /**
     * These read SharedPreferences through readStatus, so they reflect the last persisted status
     * even when no instance exists.
     */
    static boolean isExpanding(ContextWrapper context_it) { return (Audio63412_PlaylistManager.readStatus(context_it) == PlaylistStatus.EXPANDING); }
    static boolean isLoadingOrExpanding(ContextWrapper context_it) {
        PlaylistStatus status = Audio63412_PlaylistManager.readStatus(context_it);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context_it) {
        PlaylistStatus status = Audio63412_PlaylistManager.readStatus(context_it);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While SAVING, the file job is left running. In any other status, a pending or running
        // file job is set to CANCELLED, and a pending or running expander is cancelled in all
        // cases.
        if(status != PlaylistStatus.SAVING)                   // Not safe to mess with file while saving.
            if(playlistFile != null)
                if(playlistFile.isPending() || playlistFile.isRunning())
                    playlistFile.state = JobState.CANCELLED;
        if(expander != null)
            if(expander.isPending() || expander.isRunning())
                expander.cancel();
        // Note: It is too late to set status.
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that are null or carry an unknown action fall through without any status change.
        if(intent != null) { final String action = intent.getAction();
            if("com.dallanor.jadid16.Audio63412.PlaylistManager.action.LOAD".equals(action)) { setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dallanor.jadid16.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is one day. Passing 0 or a negative value disables
                // the age test.
                long maxAge = intent.getLongExtra("com.dallanor.jadid16.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);             // default: 1 day
                if(filename != null && !"".equals(filename)) {
                    Playlist resultingPlaylist = loadPlaylist(filename, maxAge);    // Set status inside.
                    // Any sign of cancellation, from the flag, the file job or the expander,
                    // overrides the result. In that case CANCELLED_LOADING is recorded and ERROR
                    // is broadcast with the file name.
                    if(!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if(resultingPlaylist != null) { Intent results = new Intent();
                            results.setAction("com.dallanor.jadid16.Audio63412.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            results.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio63412_PlaylistManager.currentPlaylist = resultingPlaylist;
                            results.putExtra("com.dallanor.jadid16.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(results);
                        } else { Intent results = new Intent();
                            results.setAction("com.dallanor.jadid16.Audio63412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            results.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set inside loadPlaylist tells listeners the reason for
                            // failure, such as STALE or NOT_FOUND.
                            results.putExtra("com.dallanor.jadid16.PlaylistManager.extra.STATUS", status.name());
                            results.putExtra("com.dallanor.jadid16.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(results);
                        }
                    } else { setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null); }
                } else { setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); // No file name given.
                }
            } else if("com.dallanor.jadid16.Audio63412.PlaylistManager.action.EXPAND".equals(action)) { setStatus(PlaylistStatus.EXPANDING);
                // EXPAND depends on a playlist already held in the static field. If there is none,
                // it reports ERROR_EXPANDING with neither a file name nor an ID.
                Playlist template = getCurrentPlaylist();
                if(template != null) {
                    String templateID = template.getId();
                    // Missing extras default to resource ID 0. Each ID names a string array read
                    // from the app's resources further down.
                    int track_names_resource = intent.getIntExtra("com.dallanor.jadid16.PlaylistManager.extra.FILES_RES_ID", 0);
                    int track_titles_resource = intent.getIntExtra("com.dallanor.jadid16.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int track_descriptions_resource = intent.getIntExtra("com.dallanor.jadid16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_resource = intent.getIntExtra("com.dallanor.jadid16.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dallanor.jadid16.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so save may be true.
                    // savePlaylist then records ERROR_SAVING after the EXPANDED broadcast.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.dallanor.jadid16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Resources r; Playlist resultingPlaylist = null;
                    // When either of these branches is taken, resultingPlaylist stays null, and
                    // the checks below report the outcome once.
                    if(cancelled) { // Reported once, as CANCELLED_EXPANDING, below.
                    } else if(template == null || (r = getResources()) == null) { // do nothing
                    } else if((expander = new PlaylistExpander(template.getId(), template.getTitle())) != null) {
                        String[] track_names = r.getStringArray(track_names_resource);
                        String[] track_titles = r.getStringArray(track_titles_resource);
                        String[] track_descriptions = r.getStringArray(track_descriptions_resource);
                        String[] track_types = r.getStringArray(track_types_resource);
                        // Copies the template's description, date, creator and tracks into the
                        // expander, adds the four resource arrays, then builds the result.
                        resultingPlaylist = expander.withDescription(template.getDescription()).withDate(template.getDate()).withCreator(template.getCreator())
                                                    .withTracks(template.getTracks()).withTrackResources(track_names, track_titles, track_descriptions, track_types).build();
                    }
                    // Cancellation is tested before success, so a finished expansion is thrown
                    // away if a cancel arrived meanwhile.
                    if(cancelled || (expander != null && expander.isCancelled())) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, templateID); }
                    else if(resultingPlaylist != null) { setStatus(PlaylistStatus.EXPANDED);
                        Intent results = new Intent();
                        results.setAction("com.dallanor.jadid16.Audio63412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        results.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist here means a following SAVE intent writes
                        // the expanded result.
                        Audio63412_PlaylistManager.currentPlaylist = resultingPlaylist;
                        results.putExtra("com.dallanor.jadid16.PlaylistManager.extra.PLAYLIST_ID", resultingPlaylist.getId());
                        sendBroadcast(results);
                        // Broadcast before saving.
                        // Runs after the EXPANDED broadcast, so listeners get the playlist even if
                        // saving fails. The status then moves on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if(save) savePlaylist(resultingPlaylist, filename);
                    } else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, templateID); }
                } else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null);
                }
            } else if("com.dallanor.jadid16.Audio63412.PlaylistManager.action.SAVE".equals(action)) { setStatus(PlaylistStatus.SAVING);
                // savePlaylist records SAVING once more, then validates the shared playlist and
                // the name given in the intent.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dallanor.jadid16.PlaylistManager.extra.FILENAME"));
            } else if("com.dallanor.jadid16.Audio63412.PlaylistManager.action.CANCEL".equals(action)) { // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, ahead of the queue, so a running load or expansion can be
        // stopped mid-way. The flag and job states are set first, then the service is stopped.
        if(intent != null && "com.dallanor.jadid16.Audio63412.PlaylistManager.action.CANCEL".equals(intent.getAction())) { cancelled = true;
            if(playlistFile != null) playlistFile.state = JobState.CANCELLED;
            if(expander != null) expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still handed to IntentService, which queues it, and onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
