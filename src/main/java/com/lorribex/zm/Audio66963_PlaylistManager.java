/*
 * Handles playlist requests one at a time on an IntentService worker thread and announces every
 * result with a broadcast. A LOAD keeps a file's playlist as the static current playlist when the
 * file is not older than a limit. An EXPAND builds a new playlist from that one plus tracks from
 * four string-array resources, and can save it afterwards. A SAVE writes the current playlist out.
 * The service stores each status in a field and in private SharedPreferences, which the static
 * helpers read back. A CANCEL is dealt with in onStartCommand on the main thread.
 */
package com.lorribex.zm;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio66963_PlaylistManager extends IntentService {

    /**
     * Static, so every instance in the process sees the same value: LOAD and EXPAND replace it on
     * success, and EXPAND and SAVE read it. It keeps its value after the service is destroyed
     * while the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand writes it on the main thread while the worker reads it. No
     * code here clears it, so once set, any later LOAD or EXPAND on this instance also ends as
     * cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * The PlaylistFile of the most recent load or save, kept so the main thread can cancel it in
     * onStartCommand or onDestroy.
     */
    private volatile PlaylistFile store;
    private volatile PlaylistExpander expander;
    /**
     * broadcastError and the PLAYLIST_NOT_LOADED intent report this field, so setStatus has to run
     * before either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio66963_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audio66963_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns a playlist only when the file loads without cancel or failure and its age is within
     * the limit; otherwise returns null with a status that gives the reason. With a limit of 1000
     * and a timestamp 400 before now, the file counts as fresh, is read, and the status is FRESH.
     * A limit of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        // Placed in the field before the load starts, so a cancel arriving meanwhile can reach it.
        store = new PlaylistFile();
        if (store != null) {
            try {
                // Read before loading, so the load's own duration does not add to the age.
                long now = System.currentTimeMillis();

                store.load(this, filename);
                // If the load was cancelled without throwing, no status is set here, so it stays
                // LOADING; if it failed without throwing, it is ERROR_LOADING. Null is returned.
                if (!store.isCancelled() && !store.isFailed()) {
                    long age = now - store.timestamp;
                    // A timestamp later than now gives a negative age, which counts as STALE
                    // unless the limit is 0 or less.
                    if ((maxAgeInMillis <= 0L) || (age >= 0L && age <= maxAgeInMillis)) {
                        // The playlist is read only after the age test passes; a stale file is
                        // never parsed.
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gives other components the status last written by setStatus, defaulting to UNKNOWN when no
     * status has been stored. valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = null;

        // The preferences name must match the one setStatus writes to.
        sharedPrefs = context.getSharedPreferences("com.lorribex.zm.Audio66963.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the shared playlist directly, so EXPAND or SAVE can work without a prior LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before creating a
     * PlaylistFile. Otherwise it writes the file and broadcasts PLAYLIST_SAVED, or ERROR_SAVING if
     * the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Kept in the field; because the status is SAVING, onDestroy does not cancel it.
        store = new PlaylistFile(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            // The status is committed before the broadcast, so readStatus in a receiver already
            // returns SAVED.
            setStatus(PlaylistStatus.SAVED);

            // Intent to broadcast success in saving playlist contents
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction("com.lorribex.zm.Audio66963.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra("com.lorribex.zm.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(playlistSavedIntent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the persisted status is in place before the next broadcast
     * and readStatus elsewhere returns the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sharedPrefs = getSharedPreferences("com.lorribex.zm.Audio66963.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * One ERROR action covers load, expand and save failures; receivers read the STATUS extra,
     * taken from the field, to tell them apart. Null filename and playlist id values are left out
     * of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        // Intent to broadcast any kind of error in loading, expanding or saving playlist
        Intent failedIntent = new Intent();
        failedIntent.setAction("com.lorribex.zm.Audio66963.PlaylistManager.broadcast.ERROR");
        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        failedIntent.putExtra("com.lorribex.zm.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            failedIntent.putExtra("com.lorribex.zm.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            failedIntent.putExtra("com.lorribex.zm.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(failedIntent);
    }

    /**
     * These read the persisted status rather than the instance field, so callers need only a
     * ContextWrapper, not the service itself.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = null;

        status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = null;

        status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is running the store is left alone, so the write can complete. A pending or
        // running load gets its state set to CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }
        // The expander is cancelled whenever it is pending or running, whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The intent sent with the request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorribex.zm.Audio66963.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.lorribex.zm.PlaylistManager.extra.FILENAME");
                // With no extra the limit is 86400000 ms, one day.
                final long maxAgeInMillis = intent.getLongExtra("com.lorribex.zm.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null filename leaves the ERROR broadcast without a FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeInMillis);
                // Checked after the load, so a cancel during it takes priority over the status the
                // load set. A cancelled expander left by an earlier EXPAND on this instance also
                // ends this LOAD as CANCELLED_LOADING.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Intent to broadcast success in loading playlist
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction("com.lorribex.zm.Audio66963.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigns the static field, since nothing shadows it in this branch. It is
                        // set before the broadcast so receivers can fetch the playlist with
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra("com.lorribex.zm.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // Intent to broadcast failure in loading playlist
                    Intent playlistUnloadedIntent = new Intent();
                    playlistUnloadedIntent.setAction("com.lorribex.zm.Audio66963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistUnloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    playlistUnloadedIntent.putExtra("com.lorribex.zm.PlaylistManager.extra.STATUS", status.name());
                    playlistUnloadedIntent.putExtra("com.lorribex.zm.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(playlistUnloadedIntent);
                }
            } else if ("com.lorribex.zm.Audio66963.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionResId = 0;
                int typesResId = 0;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] types = null;
                Resources resources = null;
                String filename = null;
                boolean saveAfter = false;
                // The local name hides the static field, so the static field is updated through
                // the class name further down.
                Playlist currentPlaylist = Audio66963_PlaylistManager.getCurrentPlaylist();
                // Captured up front so each error broadcast below names the playlist being
                // expanded.
                String playlistId = currentPlaylist != null ? currentPlaylist.getId() : null;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each of the four IDs is 0 when its extra is absent.
                filesResId = intent.getIntExtra("com.lorribex.zm.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.lorribex.zm.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionResId = intent.getIntExtra("com.lorribex.zm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                typesResId = intent.getIntExtra("com.lorribex.zm.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.lorribex.zm.PlaylistManager.extra.FILENAME");

                // An empty filename disables saving afterwards. A null filename still reads the
                // flag and then fails inside savePlaylist with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfter = intent.getBooleanExtra("com.lorribex.zm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // Catches a cancel that came before the build starts; one that arrives during the
                // build shows up through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.getId());
                    return;
                } else if (currentPlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // Stored in the field before building, so a CANCEL or onDestroy can stop
                        // this build.
                        expander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getName());
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionResId);
                            types = resources.getStringArray(typesResId);
                            // Copies the description, title and category values from
                            // the current playlist so the expanded list keeps them and only gains
                            // tracks.
                            playlist = expander.withDescription(currentPlaylist.getDescription())
                                    .withTitle(currentPlaylist.getTitle())
                                    .withCategory(currentPlaylist.getCategory())
                                    .withTracks(files, titles, descriptions, types)
                                    .build();
                        }
                    }
                }
                // If the expander was cancelled, any playlist it built is discarded and the
                // current playlist stays unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // Intent to broadcast success in expanding new playlist
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.lorribex.zm.Audio66963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist with the expanded one before its id is
                            // broadcast.
                            Audio66963_PlaylistManager.currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra("com.lorribex.zm.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // Runs after PLAYLIST_EXPANDED is sent, so the expansion is reported even
                        // when the save fails. The status then goes to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.lorribex.zm.Audio66963.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Uses the current playlist as it stands when this request runs; if none is set,
                // the result is ERROR_SAVING.
                savePlaylist(Audio66963_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra("com.lorribex.zm.PlaylistManager.extra.FILENAME"));
            } else if ("com.lorribex.zm.Audio66963.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, ahead of the worker queue. That lets
     * CANCEL reach a request already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorribex.zm.Audio66963.PlaylistManager.action.CANCEL".equals(action)) {
                // Mark all outstanding tasks with cancelled flag.

                cancelled = true;
                // Setting the store's state directly, along with the flag, lets the running
                // request notice the cancel at its next check.
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy. The CANCEL intent is still handed to super and
                // queued, and onHandleIntent takes no action for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
