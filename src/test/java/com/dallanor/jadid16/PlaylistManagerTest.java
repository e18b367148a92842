/*
 * Runs every scenario against two playlist services, each found by reflection from the parameter
 * name plus "_PlaylistManager". Each test starts intents on one service instance, then reads the
 * application's recorded broadcasts strictly in order through the shared counter seen, checking
 * each action and its extras. The current playlist and the persisted status are set and read
 * through static methods called by reflection. Load cases are set up by writing files straight
 * into the app's files folder. The last test drives PlaylistExpander directly, without a service.
 */
package com.dallanor.jadid16;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// Both services run the same jobs, each under its own actions, broadcasts and prefs.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys carry no service name, unlike actions, broadcasts and prefs, so both services
     * read and write the same extra keys.
     */
    private static final String EXTRA = "com.dallanor.jadid16.PlaylistManager.extra.";

    /**
     * Each row's single string goes to the constructor, and {0} labels every run with its
     * service's name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> services() { return Arrays.asList(new Object[] {"Audio63411"}, new Object[] {"Audio63412"}); }

    private final String name;
    private Class<?> service;
    private Application app;
    private ServiceController<?> controller;
    /**
     * JUnit builds a new instance for each test method, so seen, startId and controller start at 0
     * or null, and each test gets a fresh service.
     */
    private int seen, startId;

    public PlaylistManagerTest(String name) { this.name = name; }

    @Before
    public void setUp() throws Exception {
        service = Class.forName("com.dallanor.jadid16." + name + "_PlaylistManager");
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static, since it is reached with a null receiver, so it would
        // carry over between tests unless cleared here.
        call("setCurrentPlaylist", Playlist.class, null);
    }

    /**
     * getDeclaredMethod matches parameter types exactly, so readStatus and the status queries must
     * declare ContextWrapper; app, an Application, is passed as one.
     */
    private Object call(String method, Class<?> type, Object arg) throws Exception {
        return service.getDeclaredMethod(method, type).invoke(null, arg);
    }

    private PlaylistStatus status() throws Exception { return (PlaylistStatus) call("readStatus", ContextWrapper.class, app); }

    private Playlist current() throws Exception { return (Playlist) service.getDeclaredMethod("getCurrentPlaylist").invoke(null); }

    private Intent intent(String action) {
        // setClassName makes the intent explicit, so it reaches the service class under test
        // whatever its action.
        return new Intent("com.dallanor.jadid16." + name + ".PlaylistManager.action." + action).setClassName(app, service.getName());
    }

    // Starts the intent as Android does, on the same service instance as the intents before it.
    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // Only the first start builds and creates the service. Later intents reuse the controller,
        // and startCommand receives start ids 1, 2, 3 in order.
        if(controller == null) controller = Robolectric.buildService((Class<? extends android.app.Service>) service, intent).create();
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    // Waits, bounded, for the service's next broadcast, and checks its action.
    private Intent next(String broadcast) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 seconds. If no new broadcast arrives,
        // get(seen) throws, failing the test instead of hanging.
        for(int i = 0; i < 1000 && shadowOf(app).getBroadcastIntents().size() <= seen; i++) Thread.sleep(10);
        Intent sent = shadowOf(app).getBroadcastIntents().get(seen++);
        assertEquals("com.dallanor.jadid16." + name + ".PlaylistManager.broadcast." + broadcast, sent.getAction());
        return sent;
    }

    /**
     * Every call expects PLAYLIST_NOT_LOADED and returns it, so callers can check its STATUS
     * extra.
     */
    private Intent load(String filename) throws InterruptedException {
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", filename));
        return next("PLAYLIST_NOT_LOADED");
    }

    private static Playlist playlist() {
        return new Playlist("id1", "Title", "About", "2026-12-16", "Me", new ArrayList<>(Arrays.asList(new Playlist.Track("a.mp3", "A", "X", "music"))));
    }

    /**
     * Playlist defines no equals, so playlists are compared through this text; the single track of
     * playlist() adds "|a.mp3,A,X,music".
     */
    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(p.getId() + "|" + p.getTitle() + "|" + p.getDescription() + "|" + p.getDate() + "|" + p.getCreator());
        for(Playlist.Track t : p.getTracks()) s.append("|").append(t.name).append(",").append(t.title).append(",").append(t.description).append(",").append(t.type);
        return s.toString();
    }

    private void write(String filename, String content) throws Exception {
        Files.write(new File(app.getFilesDir(), filename).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadReplacesTheCurrentPlaylistWithAFreshFile() throws Exception {
        // A timestamp of the current time makes the file fresh, unlike old.json below with
        // timestamp 1.
        write("p.json", "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"id1\",\"title\":\"Title\",\"description\":\"About\","
                + "\"date\":\"2026-12-16\",\"creator\":\"Me\",\"tracks\":[{\"name\":\"a.mp3\",\"title\":\"A\",\"description\":\"X\",\"type\":\"music\"}]}");
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", "p.json"));
        assertEquals("p.json", next("PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(describe(playlist()), describe(current()));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // A directory exists, so PlaylistFile.load passes its exists check and then fails on
        // reading, giving ERROR_LOADING instead of NOT_FOUND.
        write("old.json", "{\"timestamp\":1,\"tracks\":[]}");
        write("junk.json", "no playlist");
        new File(app.getFilesDir(), "dir.json").mkdir();
        assertEquals("STALE", load("old.json").getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", load("none.json").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", load("dir.json").getStringExtra(EXTRA + "STATUS"));
        assertEquals("LOADING", load("junk.json").getStringExtra(EXTRA + "STATUS"));
        // None of the four loads leaves a current playlist, because setUp cleared it.
        assertNull(current());
    }

    @Test
    public void expandAddsTheResourceTracksAndSaves() throws Exception {
        call("setCurrentPlaylist", Playlist.class, playlist());
        // SAVE_AFTER_EXPANDING with FILENAME makes the service send PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED.
        start(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_names).putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "x.json"));
        assertEquals("id1", next("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        next("PLAYLIST_SAVED");
        // The template's track stays first and the three resource tracks follow in array order, as
        // PlaylistExpander.build copies the tracks and then appends one per index.
        assertEquals(describe(playlist()) + "|track_1.mp3,Track 1,Description 1,Type 1|track_2.mp3,Track 2,Description 2,Type 2|track_3.mp3,Track 3,Description 3,Type 3",
                describe(current()));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(app.getFilesDir(), "x.json").isFile());
    }

    @Test
    public void savedPlaylistLoadsBackFresh() throws Exception {
        call("setCurrentPlaylist", Playlist.class, playlist());
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "s.json"));
        assertEquals("s.json", next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        // Clearing first proves the compared playlist came back from s.json and was not left over
        // from before.
        call("setCurrentPlaylist", Playlist.class, null);
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", "s.json"));
        next("PLAYLIST_LOADED");
        assertEquals(describe(playlist()), describe(current()));
    }

    @Test
    public void cancelStopsLaterLoadAndExpandButNotSave() throws Exception {
        // CANCEL comes before any job. PlaylistFile.save sets RUNNING without checking
        // isCancelled, and here SAVE still succeeds while LOAD and EXPAND report CANCELLED_* in an
        // ERROR broadcast.
        call("setCurrentPlaylist", Playlist.class, playlist());
        start(intent("CANCEL"));
        // none.json would give NOT_FOUND, so CANCELLED_LOADING shows the cancel is checked before
        // the file.
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("CANCELLED_LOADING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        start(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_names));
        assertEquals("CANCELLED_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "c.json"));
        next("PLAYLIST_SAVED");
        assertEquals(describe(playlist()), describe(current()));
    }

    @Test
    public void missingPlaylistOrFilenameIsAnError() throws Exception {
        // An empty filename fails the load, and with no current playlist, EXPAND and SAVE fail as
        // well; only ERROR_SAVING is checked as persisted.
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        start(intent("EXPAND"));
        assertEquals("ERROR_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "s.json"));
        assertEquals("ERROR_SAVING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void statusQueriesReadThePersistedStatus() throws Exception {
        // With no STATUS stored in the prefs, readStatus gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        String[] queries = {"isExpanding", "isLoadingOrExpanding", "isSavingOrExpanding"};
        // Each row holds a stored status name, then the expected isExpanding, isLoadingOrExpanding
        // and isSavingOrExpanding; for example, LOADING gives false, true, false.
        Object[][] expected = {{"EXPANDING", true, true, true}, {"LOADING", false, true, false}, {"SAVING", false, false, true}, {"SAVED", false, false, false}};
        for(Object[] row : expected) {
            app.getSharedPreferences("com.dallanor.jadid16." + name + ".PlaylistManager", 0).edit().putString("STATUS", (String) row[0]).commit();
            Object[] answers = new Object[4];
            // Putting the status name first lets assertArrayEquals compare whole rows, so a
            // failure shows which status it was.
            answers[0] = row[0];
            for(int i = 0; i < 3; i++) answers[i + 1] = call(queries[i], ContextWrapper.class, app);
            assertArrayEquals(row, answers);
        }
    }

    @Test
    public void expanderFailsOnArraysOfUnequalLengthAndStopsWhenCancelled() {
        // The description array has length 1 against 2, so build fails before adding any track.
        PlaylistExpander unequal = new PlaylistExpander("id1", "Title").withTrackResources(new String[2], new String[2], new String[1], new String[2]);
        assertNull(unequal.build());
        assertTrue(unequal.isFailed());
        PlaylistExpander cancelled = new PlaylistExpander("id1", "Title").withTrackResources(new String[2], new String[2], new String[2], new String[2]);
        // Cancelling before build makes it return null at its first check, so the state stays
        // CANCELLED rather than FAILED and the null array elements are never read.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
        assertFalse(cancelled.isFailed());
    }
}
