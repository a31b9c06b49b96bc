/*
 * Handles playlist requests one by one on the IntentService worker thread and announces every
 * result by broadcast. LOAD reads a PlaylistFile and, when it is recent enough, keeps the playlist
 * in the static currentPlaylist. EXPAND grows that current playlist with tracks from string-array
 * resources and may save the result. SAVE writes the current playlist to a given file. Progress is
 * kept as a PlaylistStatus in a volatile field and a private preferences file, so static helpers
 * can query it from any context. CANCEL is handled on arrival in onStartCommand, which flags the
 * running task and stops the service.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Audio66956_PlaylistManager extends IntentService {

    /**
     * Part of the action names, broadcast actions and preferences file name, which makes those
     * strings specific to this class's number; the extra keys leave it out.
     */
    static final int VERSION = 66956;
    public static final String PLAYLISTMGR_ACTION_CANCEL = "com.lorribex.zm.Audio" + VERSION + ".PlaylistManager.action.CANCEL";

    private static final String PLAYLISTMGR_ACTION_LOAD = "com.lorribex.zm.Audio" + VERSION +".PlaylistManager.action.LOAD";
    private static final String PLAYLISTMGR_ACTION_SAVE = "com.lorribex.zm.Audio" + VERSION +".PlaylistManager.action.SAVE";
    private static final String PLAYLISTMGR_ACTION_EXPAND = "com.lorribex.zm.Audio" + VERSION +".PlaylistManager.action.EXPAND";

    /**
     * FILENAME appears in LOAD, SAVE and EXPAND requests and in the loaded, saved, not-loaded and
     * error broadcasts.
     */
    public static final String PLAYLISTMGR_EXTRA_FILENAME = "com.lorribex.zm.PlaylistManager.extra.FILENAME";
    /**
     * A long; when absent it means one day, and zero or less disables the age check.
     */
    public static final String PLAYLISTMGR_EXTRA_MAX_AGE_MILLISECS = "com.lorribex.zm.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each of the four IDs defaults to 0 and must name a string-array resource for EXPAND to
     * produce tracks.
     */
    public static final String PLAYLISTMGR_EXTRA_FILES_RES_ID = "com.lorribex.zm.PlaylistManager.extra.FILES_RES_ID";
    public static final String PLAYLISTMGR_EXTRA_TITLES_RES_ID = "com.lorribex.zm.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PLAYLISTMGR_EXTRA_DESCRIPTIONS_RES_ID = "com.lorribex.zm.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLISTMGR_EXTRA_TRACK_TYPES_RES_ID = "com.lorribex.zm.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Defaults to false and only leads to a save when FILENAME is also supplied.
     */
    public static final String PLAYLISTMGR_EXTRA_SAVE_AFTER_EXPANDING = "com.lorribex.zm.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * All broadcasts get CATEGORY_DEFAULT; loaded and saved carry FILENAME, expanded carries
     * PLAYLIST_ID, not-loaded and error carry STATUS.
     */
    public static final String PLAYLISTMGR_BROADCAST_ACTION_PLAYLIST_LOADED = "com.lorribex.zm.Audio" + VERSION +".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLISTMGR_BROADCAST_ACTION_PLAYLIST_SAVED = "com.lorribex.zm.Audio" + VERSION +".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLISTMGR_BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.lorribex.zm.Audio" + VERSION +".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLISTMGR_BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.lorribex.zm.Audio" + VERSION +".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLISTMGR_BROADCAST_ACTION_ERROR = "com.lorribex.zm.Audio" + VERSION +".PlaylistManager.broadcast.ERROR";

    public static final String PLAYLISTMGR_EXTRA_STATUS = "com.lorribex.zm.PlaylistManager.extra.STATUS";
    public static final String PLAYLISTMGR_EXTRA_PLAYLIST_ID = "com.lorribex.zm.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Private preferences file in which setStatus stores the latest status under STATUS and
     * readStatus reads it back.
     */
    public static final String PLAYLIST_SHARED_PREFS = "com.lorribex.zm.Audio" + VERSION + ".PlaylistManager";

    /**
     * Static, so it survives the service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; EXPAND takes it as input, and only successful LOAD and EXPAND requests
     * replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile since onStartCommand and onDestroy run on the main thread while onHandleIntent
     * assigns these fields on the worker thread.
     */
    private volatile PlaylistFile store;
    private volatile PlaylistExpander expander;
    /**
     * Becomes true on CANCEL and nothing in this class clears it, so it stays true for this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value given to setStatus; not-loaded and error broadcasts put it in their
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio66956_PlaylistManager() {
        super("Audio66956_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is left untouched while saving, so destruction only marks a pending or running
        // load as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }
        // A pending or running expansion is cancelled regardless of status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Uses the stored preferences value, not the instance field, so callers need no service
     * reference; UNKNOWN yields false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_SHARED_PREFS, Context.MODE_PRIVATE);
        // Without a STATUS key, as before any setStatus call, the result stays UNKNOWN.
        if (preferences != null && preferences.contains("STATUS")) {
            String status = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf accepts only a PlaylistStatus constant name, which setStatus stores, and
            // throws IllegalArgumentException for anything else.
            readStatus = PlaylistStatus.valueOf(status);
        }
        return readStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code set the playlist that a later EXPAND or SAVE uses.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread for one queued intent at a time, so
        // requests never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLISTMGR_ACTION_LOAD.equals(action)) {
                // Stored up front so isLoadingOrExpanding is true throughout the request, even
                // when a blank name leads straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLISTMGR_EXTRA_FILENAME);
                // Default 1000*60*60*24 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(PLAYLISTMGR_EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                // A null or empty name fails before any file access; the error broadcast includes
                // an empty name but leaves out a null one.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Testing for cancellation before using the result means a playlist read just
                    // before a CANCEL is discarded and currentPlaylist is unchanged.
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(PLAYLISTMGR_BROADCAST_ACTION_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set as current before broadcasting so receivers can read it through
                            // getCurrentPlaylist; loadPlaylist has already stored FRESH.
                            currentPlaylist = loadedPlaylist;
                            responseIntent.putExtra(PLAYLISTMGR_EXTRA_FILENAME, filename);
                            sendBroadcast(responseIntent);
                        }
                    } else {
                        // A null result without cancellation covers STALE, NOT_FOUND and
                        // ERROR_LOADING, which includes a file that holds no playlist. The status
                        // extra lets receivers tell them apart.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(PLAYLISTMGR_BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra(PLAYLISTMGR_EXTRA_STATUS, status.name());
                        responseIntent.putExtra(PLAYLISTMGR_EXTRA_FILENAME, filename);
                        sendBroadcast(responseIntent);
                    }
                }
            } else if (PLAYLISTMGR_ACTION_EXPAND.equals(action)) {
                // Stored at once, so isExpanding and isSavingOrExpanding stay true until an
                // outcome status is written.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistID = null;
                // If no playlist is current, the request ends with ERROR_EXPANDING and an error
                // broadcast with neither name nor ID.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Saved now so the cancel and error broadcasts below can name the playlist
                    // once the local reference is set to null.
                    playlistID = playlist.getId();
                    final int filesResID = intent.getIntExtra(PLAYLISTMGR_EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(PLAYLISTMGR_EXTRA_TITLES_RES_ID, 0);
                    final int descResID = intent.getIntExtra(PLAYLISTMGR_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResID = intent.getIntExtra(PLAYLISTMGR_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PLAYLISTMGR_EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist still
                    // runs and reports ERROR_SAVING; only an empty name prevents the save.
                    final boolean saveCurrentPlaylistAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(PLAYLISTMGR_EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL received earlier stops the request before any resources are read.
                    if (cancelled) {
                        // Expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Placed in the field before building so onStartCommand can cancel it
                            // while the build runs.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if (expander != null) {
                                // getStringArray throws Resources.NotFoundException when an ID
                                // names no string array, which includes the default 0.
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descResID);
                                String[] types = res.getStringArray(typesResID);

                                // Seeds the builder with the current playlist's tracks, title,
                                // description and category, then appends tracks from the four
                                // resource arrays; build's result becomes the local playlist.
                                playlist = expander.withTracks(playlist.getTracks())
                                        .withTitle(playlist.getTitle())
                                        .withDescription(playlist.getDescription())
                                        .withCategory(playlist.getCategory())
                                        .withTracks(files, titles, descriptions, types)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Tested after the build, so a cancel during building throws away the result;
                    // the ID captured earlier identifies it in the error broadcast.
                    if ((expander != null && expander.isCancelled())) {
                        // Expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);

                    } else if (playlist != null) {
                        // EXPANDED is stored and currentPlaylist updated before any save, whose
                        // status then replaces EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(PLAYLISTMGR_BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            responseIntent.putExtra(PLAYLISTMGR_EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(responseIntent);
                        }
                        // Running on the same worker thread after the expanded broadcast, the save
                        // sends SAVED or its error only after EXPANDED.
                        if (saveCurrentPlaylistAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when the local playlist became null or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLISTMGR_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Uses currentPlaylist as it stands, whether it came from LOAD, EXPAND or
                // setCurrentPlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLISTMGR_EXTRA_FILENAME));

            } else if (PLAYLISTMGR_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /*
     * Cancel requests are handled here instead of being queued, so that the task in progress
     * is stopped straight away.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (PLAYLISTMGR_ACTION_CANCEL.equals(intent.getAction())) {
                // Set first so a task that checks the flag after its current step notices the
                // cancel even if store and expander are null.
                cancelled = true;
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf requests the service stop, which leads to onDestroy; the CANCEL intent
                // still goes to super below, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Yields the playlist only if the file loads, is not cancelled or failed, and is within the
     * age limit; each outcome but a cancel sets a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        store = new PlaylistFile();
        if (store != null) {
            try {
                // Taking the time before load makes the age relative to the start of the request
                // rather than the end of reading.
                long currentTimeMillis = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled()) {
                    // loading cancelled in the meantime
                    return null;

                } else if (store.isFailed()) {
                    // Nothing to load
                    setStatus(PlaylistStatus.ERROR_LOADING);

                } else {
                    // Example: under the one-day default, an age of 90,000,000 ms exceeds
                    // 86,400,000 and gives STALE; a future timestamp gives a negative age, also
                    // STALE.
                    long ageMillis = currentTimeMillis - store.timestamp;
                    // When maxAgeMillis is 0 or negative neither test applies, so any file that
                    // loaded is read.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Catching FileNotFoundException ahead of IOException gives a missing file
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file holds no playlist. The status is then ERROR_LOADING.
        return loadedPlaylist;
    }

    /**
     * Stores the playlist under the given name, then reports SAVED by broadcast, or ERROR_SAVING
     * with an error broadcast when the playlist or name is absent or the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means a CANCEL arriving now marks this save's store.
            store = new PlaylistFile(playlist);
            if (store != null) {
                try {
                    // Attempting to persist a playlist
                    store.save(this, filename);
                    // Reached only when save returned without an exception.
                    setStatus(PlaylistStatus.SAVED);

                    // Notify listeners that the playlist was saved
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(PLAYLISTMGR_BROADCAST_ACTION_PLAYLIST_SAVED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra(PLAYLISTMGR_EXTRA_FILENAME, filename);
                    sendBroadcast(responseIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        // The status is set before broadcastError since the broadcast reads the status field for
        // its STATUS extra.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field, then the preferences entry with commit, which writes synchronously, so
     * readStatus afterwards returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS is taken from the field, so callers must set the status first; FILENAME and
     * PLAYLIST_ID are included only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(PLAYLISTMGR_BROADCAST_ACTION_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(PLAYLISTMGR_EXTRA_STATUS, status.name());
        if (filename != null) {
            responseIntent.putExtra(PLAYLISTMGR_EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            responseIntent.putExtra(PLAYLISTMGR_EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(responseIntent);
    }
}
