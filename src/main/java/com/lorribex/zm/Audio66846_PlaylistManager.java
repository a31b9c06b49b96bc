/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * broadcasts each outcome. onHandleIntent returns early on a null intent and otherwise dispatches
 * on the action. LOAD fills the static currentPlaylist from a PlaylistFile, EXPAND rebuilds it
 * with tracks from string-array resources and can save the result, and SAVE writes it out. Every
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, where the
 * static queries read it. CANCEL is handled in onStartCommand on the main thread, ahead of the
 * queue.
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
public class Audio66846_PlaylistManager extends IntentService {
	/**
	 * File task of the latest load or save. It is volatile because the main thread marks it
	 * CANCELLED in onStartCommand and onDestroy while the worker thread uses it.
	 */
	private volatile PlaylistFile playlistFile;
	/**
	 * Mirrors the persisted status. broadcastError and the LOAD branch copy it into the STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Builder of the latest EXPAND. It stays assigned afterwards, so a cancelled earlier expansion
	 * also makes a later LOAD count as cancelled.
	 */
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by CANCEL and never cleared here. Later LOADs in this instance end as
	 * CANCELLED_LOADING, and EXPANDs with a current playlist end as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so shared by all instances and threads. LOAD and EXPAND replace it on success,
	 * EXPAND and SAVE read it, and setCurrentPlaylist sets it from outside.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loaded, is neither cancelled nor failed, and is young enough. A
	 * cancelled file leaves status at LOADING, and a failed one gives ERROR_LOADING. The timestamp
	 * is taken before load, so loading time is not counted. With a max age of 86400000 ms, a file
	 * modified 90000000 ms ago gives STALE, and a future modification time gives a negative age
	 * and STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if(playlistFile != null) {
			try {
				final long currentTimestamp = System.currentTimeMillis();
				// A FileNotFoundException here gives NOT_FOUND. Any other IOException prints a
				// stack trace and gives ERROR_LOADING. Both return null.
				playlistFile.load(this, filename);
				if(!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					final long ageMilliseconds = currentTimestamp - playlistFile.timestamp;
					// A non-positive max age accepts a playlist of any age
					if(maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
						// Contents are read only after the age test passes. FRESH follows a
						// successful read, so an IOException from readPlaylist lands in the
						// catches instead.
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Polls the status persisted by setStatus, so it works without a service reference. Returns
	 * UNKNOWN when the STATUS key is absent. valueOf throws IllegalArgumentException for a stored
	 * name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.example.zm.Audio66846.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio66846_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// The new PlaylistFile is created and stored in the field only after the playlist and name
		// pass, because the OR short-circuits. A rejected save leaves the previous file task in
		// place.
		if(playlist == null || filename == null || "".equals(filename) || ((playlistFile = new PlaylistFile(playlist)) == null)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set only once the input is valid. From then on, onDestroy does not cancel this
		// file task.
		setStatus(PlaylistStatus.SAVING);
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction("com.example.zm.Audio66846.PlaylistManager.broadcast.PLAYLIST_SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(savedIntent);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the field, then persists the same name under STATUS. commit writes synchronously, so
	 * getStatus sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.example.zm.Audio66846.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null) {
			return;
		}
		editor.putString("STATUS", status.name());
		editor.commit();
	}

	/**
	 * Takes its STATUS extra from the status field, so callers set the failure status first. The
	 * FILENAME and PLAYLIST_ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.zm.Audio66846.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.zm.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			errorIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra("com.example.zm.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * These queries use the stored status, not the instance field, so any ContextWrapper can call
	 * them.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio66846_PlaylistManager() {
		// The name given to super labels the IntentService worker thread.
		super("Audio66846_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Skips the file task while a save is under way so it can finish. An unfinished expansion
		// is cancelled regardless.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = TaskState.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.example.zm.Audio66846.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist;
			final String fileName = intent.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME");
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra("com.example.zm.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else {
				playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// Cancellation is tested first, so it wins over any load result. A file cancelled
				// during loadPlaylist counts as cancelled.
				if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					// The playlist just read is discarded and currentPlaylist stays unchanged.
					// Whatever status loadPlaylist left, even FRESH, is overwritten.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if(playlist == null) {
					Intent failedToLoadPlaylistIntent = new Intent();
					failedToLoadPlaylistIntent.setAction("com.example.zm.Audio66846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					failedToLoadPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is the one loadPlaylist left, such as NOT_FOUND, STALE,
					// or ERROR_LOADING.
					failedToLoadPlaylistIntent.putExtra("com.example.zm.PlaylistManager.extra.STATUS", status.name());
					failedToLoadPlaylistIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(failedToLoadPlaylistIntent);
				}
				else {
					Intent loadedPlaylistIntent = new Intent();
					loadedPlaylistIntent.setAction("com.example.zm.Audio66846.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before broadcasting, so a receiver calling
					// getCurrentPlaylist gets the new one.
					currentPlaylist = playlist;
					loadedPlaylistIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(loadedPlaylistIntent);
				}
			}
		}
		else if("com.example.zm.Audio66846.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// The static playlist is read once, so a concurrent setCurrentPlaylist cannot swap the
			// input mid-expansion.
			final Playlist inputPlaylist = currentPlaylist;
			String inputPlaylistId = null;
			if(inputPlaylist != null) {
				inputPlaylistId = inputPlaylist.getId();
				final int filesResId = intent.getIntExtra("com.example.zm.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.example.zm.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.example.zm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.example.zm.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME");
				// A missing filename extra is null and passes the empty-string test. With
				// SAVE_AFTER_EXPANDING true, savePlaylist(null) ends in ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.example.zm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// A CANCEL received before this point stops the request before any resource arrays
				// are read.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.getId());
					return;
				}
				else if(inputPlaylist != null) {
					Resources resources = getResources();
					if(resources != null) {
						playlistExpander = new PlaylistExpander(inputPlaylist.getId(), inputPlaylist.getName());
						if(playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
							// The builder is given the input playlist's tracks, title, description
							// and category, then the tracks described by the four resource arrays.
							expandedPlaylist = playlistExpander
												.withTracks(inputPlaylist.getTracks())
												.withTitle(inputPlaylist.getTitle())
												.withDescription(inputPlaylist.getDescription())
												.withCategory(inputPlaylist.getCategory())
												.withTracks(files, titles, descriptions, trackTypeStrings).build();
						}
					}
				}
				// Checked before the build result, so a cancel that lands during build wins even
				// when a playlist came back.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}
				else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if(expandedPlaylist != null) {
						Intent expandedPlaylistIntent = new Intent();
						expandedPlaylistIntent.setAction("com.example.zm.Audio66846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the EXPANDED broadcast. The optional save
						// then runs and sends its own SAVED or ERROR broadcast.
						currentPlaylist = expandedPlaylist;
						expandedPlaylistIntent.putExtra("com.example.zm.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
						sendBroadcast(expandedPlaylistIntent);
					}
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if("com.example.zm.Audio66846.PlaylistManager.action.SAVE".equals(action)) {
			// SAVING is recorded before validation. savePlaylist moves it to ERROR_SAVING if
			// currentPlaylist or the file name is unusable.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME"));
		}
		else if("com.example.zm.Audio66846.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int intentFlags, int startId) {
		// Runs on the main thread as each intent arrives, so CANCEL reaches tasks that the worker
		// thread is still running.
		if(intent != null) {
			if ("com.example.zm.Audio66846.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to super and queued, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, intentFlags, startId);
	}
}
