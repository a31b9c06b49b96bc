/*
 * Drives each playlist manager service through its intents under Robolectric and checks the
 * broadcasts, the stored status and the static current playlist that each job leaves. The runner
 * makes one test instance per row of managers(); the constructor turns the row into the manager
 * class and the prefixes of its action and extra keys, and setUp creates the service and clears
 * the static playlist. Tests build intents with action, run them through handle and check the new
 * broadcasts with only and status. The manager's static helpers are found by return and parameter
 * types or by name prefix, never by full name.
 */
package com.lorribex.zm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs each job of the 18 playlist managers through the manager as Android starts it: the service
 * is created, CANCEL goes through onStartCommand, and the other actions through onHandleIntent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Each row holds the class name stem, the prefix for action and extra keys, and whether EXPAND
     * keeps existing tracks; "{0}" names each run after the stem.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            { "Audio66822", "com.lorribex.zm", false }, { "Audio66828", "com.lorribex.zm", false },
            { "Audio66841", "com.example.zm", true }, { "Audio66846", "com.example.zm", true },
            { "Audio66847", "com.example.zm", false }, { "Audio66850", "com.example.zm", false },
            { "Audio66860", "com.example.zm", true }, { "Audio66890", "com.example.zm", true },
            { "Audio66929", "com.example.zm", true }, { "Audio66931", "com.example.zm", true },
            { "Audio66934", "com.example.zm", true }, { "Audio66936", "com.example.zm", true },
            { "Audio66954", "com.lorribex.zm", true }, { "Audio66956", "com.lorribex.zm", true },
            { "Audio66957", "com.lorribex.zm", false }, { "Audio66963", "com.lorribex.zm", false },
            { "Audio66964", "com.example.zm", false }, { "Audio66978", "com.example.zm", false },
        });
    }

    /**
     * One hour in milliseconds, 60 × 60 × 1000, used for file ages and MAX_AGE_MILLISECS.
     */
    private static final long HOUR = 3600000L;

    private final Class<? extends IntentService> managerClass;
    private final String actionPrefix;
    private final String extraPrefix;
    // Whether EXPAND starts from the current playlist's tracks
    private final boolean keepsTracks;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<? extends IntentService> controller;

    @SuppressWarnings("unchecked")
    public PlaylistManagersTest(String name, String prefix, boolean keepsTracks) throws Exception {
        // For the row "Audio66841" this loads the class
        // com.lorribex.zm.Audio66841_PlaylistManager; the cast is unchecked, so a class that is no
        // IntentService fails only when the service is built.
        this.managerClass = (Class<? extends IntentService>) Class.forName("com.lorribex.zm." + name + "_PlaylistManager");
        // Example: prefix "com.example.zm" and name "Audio66841" give
        // "com.example.zm.Audio66841.PlaylistManager", to which action and only append ".action."
        // or ".broadcast." and a name.
        this.actionPrefix = prefix + "." + name + ".PlaylistManager";
        // Extra keys hold no manager name, so managers with the same prefix share them, as in
        // "com.example.zm.PlaylistManager.extra.FILENAME".
        this.extraPrefix = prefix + ".PlaylistManager.extra.";
        this.keepsTracks = keepsTracks;
    }

    @Before
    public void setUp() throws Exception {
        // create() runs onCreate, so the service is built before CANCEL reaches onStartCommand or
        // handle calls onHandleIntent on the same instance.
        controller = Robolectric.buildService(managerClass, new Intent()).create();
        // The current playlist is static, and outlives each test.
        staticMethod(Void.TYPE, Playlist.class).invoke(null, (Playlist) null);
    }

    /**
     * Returns the first static declared method with exactly this return type and parameter list,
     * so each such signature must belong to one helper; if none matches, the test fails with an
     * AssertionError.
     */
    private Method staticMethod(Class<?> returns, Class<?>... parameters) {
        for(Method method : managerClass.getDeclaredMethods()) {
            if(Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && Arrays.equals(method.getParameterTypes(), parameters)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no static helper in " + managerClass);
    }

    /**
     * The static helper with no parameters that returns a Playlist.
     */
    private Playlist current() throws Exception {
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        staticMethod(Void.TYPE, Playlist.class).invoke(null, playlist);
    }

    /**
     * Passes the Application, which is a ContextWrapper, to the helper that reads the stored
     * status.
     */
    private PlaylistStatus readStatus() throws Exception {
        return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, app);
    }

    /**
     * Takes the first declared method whose name starts with the prefix and that returns boolean,
     * and invokes it with no receiver and the app as its only argument; such a method must be
     * static and take one context.
     */
    private boolean helper(String prefix) throws Exception {
        for(Method method : managerClass.getDeclaredMethods()) {
            if(method.getName().startsWith(prefix) && method.getReturnType() == Boolean.TYPE) {
                return (Boolean) method.invoke(null, app);
            }
        }
        throw new AssertionError("no " + prefix + " in " + managerClass);
    }

    /**
     * Extras come as key and value pairs, so their count must be even. Integer, Long and String
     * values keep their type, and any other value is cast to Boolean; R.array ids go in as
     * Integer, HOUR as Long.
     */
    private Intent action(String name, Object... extras) {
        Intent intent = new Intent(actionPrefix + ".action." + name);
        for(int i = 0; i < extras.length; i += 2) {
            String key = extraPrefix + extras[i];
            Object value = extras[i + 1];
            if(value instanceof String) intent.putExtra(key, (String) value);
            else if(value instanceof Integer) intent.putExtra(key, (Integer) value);
            else if(value instanceof Long) intent.putExtra(key, (Long) value);
            else intent.putExtra(key, (Boolean) value);
        }
        return intent;
    }

    /** Hands the intent to the service's worker method, as IntentService does; returns what it broadcast. */
    private List<Intent> handle(Intent intent) throws Exception {
        // Counts the broadcasts sent before the call, so the returned list holds only the ones
        // this job sent.
        int before = shadowOf(app).getBroadcastIntents().size();
        // onHandleIntent is called by reflection on the calling thread, so the job ends before the
        // broadcasts are read; an exception from it arrives wrapped in an
        // InvocationTargetException.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(controller.get(), intent);
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        return new ArrayList<Intent>(all.subList(before, all.size()));
    }

    /**
     * Fails unless the job sent exactly one broadcast with this name.
     */
    private Intent only(List<Intent> broadcasts, String name) {
        assertEquals(1, broadcasts.size());
        assertEquals(actionPrefix + ".broadcast." + name, broadcasts.get(0).getAction());
        return broadcasts.get(0);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(extraPrefix + "STATUS");
    }

    /**
     * The tracks are copied into an ArrayList, because the list from Arrays.asList cannot grow
     * when tracks are added.
     */
    private static Playlist playlist(Playlist.Track... tracks) {
        return new Playlist("pl-1", "favourites", "Favourites", "Best of", "games", new ArrayList<Playlist.Track>(Arrays.asList(tracks)));
    }

    private File writePlaylistFile(String name, long lastModified) throws Exception {
        new PlaylistFile(playlist(new Playlist.Track("a.mp3", "A", "first", "music"))).save(app, name);
        File file = app.getFileStreamPath(name);
        // setLastModified gives the age that LOAD compares with MAX_AGE_MILLISECS; it returns
        // false when it fails, so the test stops there.
        assertTrue(file.setLastModified(lastModified));
        return file;
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndLoadReadsItBack() throws Exception {
        setCurrent(playlist(new Playlist.Track("a.mp3", "A", "first", "music")));

        Intent saved = only(handle(action("SAVE", "FILENAME", "list.dat")), "PLAYLIST_SAVED");
        assertEquals("list.dat", saved.getStringExtra(extraPrefix + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, readStatus());

        // With the current playlist cleared, the loaded fields can only come from the file.
        setCurrent(null);
        only(handle(action("LOAD", "FILENAME", "list.dat")), "PLAYLIST_LOADED");

        Playlist loaded = current();
        assertEquals("pl-1", loaded.getId());
        assertEquals("Favourites", loaded.getTitle());
        assertEquals(1, loaded.getTracks().size());
        assertEquals("a.mp3", loaded.getTracks().get(0).file);
        // A load leaves the status FRESH, where a save left SAVED.
        assertEquals(PlaylistStatus.FRESH, readStatus());
    }

    @Test
    public void loadReportsAMissingFileANameMissingAndAFileWithNoPlaylist() throws Exception {
        assertEquals("NOT_FOUND", status(only(handle(action("LOAD", "FILENAME", "missing.dat")), "PLAYLIST_NOT_LOADED")));

        // An empty FILENAME and a missing one both end in an ERROR broadcast, unlike a named file
        // that is absent, which ends as PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertEquals("ERROR_LOADING", status(only(handle(action("LOAD", "FILENAME", "")), "ERROR")));
        assertEquals("ERROR_LOADING", status(only(handle(action("LOAD")), "ERROR")));

        FileOutputStream out = app.openFileOutput("junk.dat", 0);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        // The file fails without an exception, and the load ends as ERROR_LOADING.
        assertEquals("ERROR_LOADING", status(only(handle(action("LOAD", "FILENAME", "junk.dat")), "PLAYLIST_NOT_LOADED")));
        // After the failed load the loading flag is no longer set and no playlist has been set.
        assertFalse(helper("isLoading"));
        assertNull(current());
    }

    @Test
    public void loadChecksThePlaylistAgeAgainstMaxAge() throws Exception {
        long now = System.currentTimeMillis();

        writePlaylistFile("old.dat", now - 2 * HOUR);
        // The file is two hours old and the limit is one hour, so the load is refused as STALE.
        assertEquals("STALE", status(only(handle(action("LOAD", "FILENAME", "old.dat", "MAX_AGE_MILLISECS", HOUR)), "PLAYLIST_NOT_LOADED")));

        // Within the default age of one day
        only(handle(action("LOAD", "FILENAME", "old.dat")), "PLAYLIST_LOADED");

        // No limit at all
        writePlaylistFile("ancient.dat", now - 1000 * HOUR);
        only(handle(action("LOAD", "FILENAME", "ancient.dat", "MAX_AGE_MILLISECS", 0L)), "PLAYLIST_LOADED");

        // The earlier loads set a current playlist; clearing it lets the null check below prove
        // that the future file did not load.
        setCurrent(null);
        writePlaylistFile("future.dat", now + 2 * HOUR);
        // A file dated two hours ahead is refused as well, so a time in the future does not pass a
        // one-hour limit.
        assertEquals("STALE", status(only(handle(action("LOAD", "FILENAME", "future.dat", "MAX_AGE_MILLISECS", HOUR)), "PLAYLIST_NOT_LOADED")));
        assertNull(current());
    }

    @Test
    public void expandAddsTheArrayTracksAndSavesWhenAsked() throws Exception {
        setCurrent(playlist(new Playlist.Track("a.mp3", "A", "first", "music")));

        List<Intent> broadcasts = handle(action("EXPAND",
                "FILES_RES_ID", R.array.playlist_files, "TITLES_RES_ID", R.array.playlist_titles,
                "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions, "TRACK_TYPES_RES_ID", R.array.playlist_track_types,
                "FILENAME", "expanded.dat", "SAVE_AFTER_EXPANDING", true));

        // PLAYLIST_EXPANDED comes before PLAYLIST_SAVED, since SAVE_AFTER_EXPANDING saves only
        // after the expansion.
        assertEquals(2, broadcasts.size());
        assertEquals(actionPrefix + ".broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("pl-1", broadcasts.get(0).getStringExtra(extraPrefix + "PLAYLIST_ID"));
        assertEquals(actionPrefix + ".broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus());

        Playlist expanded = current();
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        List<Playlist.Track> tracks = expanded.getTracks();
        // Example: with N files in the array, a manager that keeps tracks ends with N + 1 tracks
        // and the old "a.mp3" first, and one that doesn't ends with N.
        int first = keepsTracks ? 1 : 0;

        assertEquals(first + files.length, tracks.size());
        if(keepsTracks) {
            assertEquals("a.mp3", tracks.get(0).file);
        }
        for(int i = 0; i < files.length; i++) {
            assertEquals(files[i], tracks.get(first + i).file);
            assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[i], tracks.get(first + i).title);
            assertEquals(app.getResources().getStringArray(R.array.playlist_track_types)[i], tracks.get(first + i).type);
        }
        // Expanding changes only the tracks; the id, title, description and category of the
        // current playlist stay.
        assertEquals("pl-1", expanded.getId());
        assertEquals("Favourites", expanded.getTitle());
        assertEquals("Best of", expanded.getDescription());
        assertEquals("games", expanded.getCategory());

        // Reading the file back proves the save wrote the expanded track list and not the one from
        // before.
        PlaylistFile file = new PlaylistFile();
        file.load(app, "expanded.dat");
        assertEquals(tracks.size(), file.readPlaylist(app).getTracks().size());
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() throws Exception {
        // With no current playlist, EXPAND sends ERROR with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", status(only(handle(action("EXPAND",
                "FILES_RES_ID", R.array.playlist_files, "TITLES_RES_ID", R.array.playlist_titles,
                "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions, "TRACK_TYPES_RES_ID", R.array.playlist_track_types)), "ERROR")));

        assertEquals("ERROR_SAVING", status(only(handle(action("SAVE", "FILENAME", "list.dat")), "ERROR")));
        // A failed SAVE leaves no file behind.
        assertFalse(app.getFileStreamPath("list.dat").exists());

        setCurrent(playlist());
        // A current playlist, even an empty one, does not help a SAVE without FILENAME.
        assertEquals("ERROR_SAVING", status(only(handle(action("SAVE")), "ERROR")));
    }

    @Test
    public void cancelEndsTheLaterLoadAndExpand() throws Exception {
        writePlaylistFile("list.dat", System.currentTimeMillis());
        setCurrent(playlist());

        // Delivers CANCEL with flags 0 and start id 1; the cancel stays in force and turns the
        // following LOAD and EXPAND into ERROR broadcasts.
        controller.withIntent(action("CANCEL")).startCommand(0, 1);

        assertEquals("CANCELLED_LOADING", status(only(handle(action("LOAD", "FILENAME", "list.dat")), "ERROR")));
        assertEquals("CANCELLED_EXPANDING", status(only(handle(action("EXPAND",
                "FILES_RES_ID", R.array.playlist_files, "TITLES_RES_ID", R.array.playlist_titles,
                "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions, "TRACK_TYPES_RES_ID", R.array.playlist_track_types)), "ERROR")));
        // The empty playlist set above is left unchanged: the file was not loaded and no tracks
        // were added.
        assertEquals(0, current().getTracks().size());
    }

    @Test
    public void staticHelpersReadTheStoredStatus() throws Exception {
        // The preferences bear the action prefix as their name.
        app.getSharedPreferences(actionPrefix, 0).edit().putString("STATUS", "EXPANDING").commit();
        // commit() writes the preference before returning, so the helpers see the new value at
        // once.
        assertEquals(PlaylistStatus.EXPANDING, readStatus());
        // EXPANDING makes all three helpers true, while SAVING below makes only isSaving true, so
        // the helpers are not plain equality checks on the status.
        assertTrue(helper("isExpanding"));
        assertTrue(helper("isLoading"));
        assertTrue(helper("isSaving"));

        app.getSharedPreferences(actionPrefix, 0).edit().putString("STATUS", "SAVING").commit();
        assertFalse(helper("isExpanding"));
        assertFalse(helper("isLoading"));
        assertTrue(helper("isSaving"));

        Playlist playlist = playlist();
        setCurrent(playlist);
        // The getter returns a playlist equal to the one just set.
        assertEquals(playlist, current());
    }
}
