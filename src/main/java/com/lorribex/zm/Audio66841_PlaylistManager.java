/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. onHandleIntent dispatches on the action string. LOAD reads a
 * PlaylistFile into the static currentPlaylist, EXPAND rebuilds that playlist with tracks from
 * string-array resources and may then save it, and SAVE writes currentPlaylist to a file. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, and the
 * static query methods read it from there. A CANCEL intent is acted on in onStartCommand on the
 * main thread, before the queue reaches it.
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
public class Audio66841_PlaylistManager extends IntentService {
	/**
	 * File task of the latest load or save. onStartCommand and onDestroy run on the main thread
	 * and mark it CANCELLED while the worker thread uses it, hence volatile.
	 */
	private volatile PlaylistFile playlistFile;
	/**
	 * Last status passed to setStatus. broadcastError and the LOAD branch read it for the STATUS
	 * extra, and setStatus persists the same value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Builder of the latest EXPAND. It stays assigned after that expansion ends, so the LOAD
	 * branch also treats a cancelled earlier expansion as a cancellation.
	 */
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared here. Later LOAD requests in this instance end
	 * as CANCELLED_LOADING, and EXPAND requests with a current playlist end as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by all instances and threads. LOAD and EXPAND replace it on success, SAVE and EXPAND
	 * read it, and other code can set it through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loaded, is neither cancelled nor failed, and is young enough.
	 * When the file is cancelled, status stays LOADING, and when it failed, it is ERROR_LOADING. The
	 * clock is read before load, so loading time does not count toward the age. With a max age of
	 * 86400000 ms, a file modified 90000000 ms ago is STALE. A last-modified time in the future
	 * gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if(playlistFile != null) {
			try {
				long currentTime = System.currentTimeMillis();
				// A FileNotFoundException from here maps to NOT_FOUND. Any other IOException
				// prints a stack trace and maps to ERROR_LOADING. Both leave the result null.
				playlistFile.load(this, fileName);
				if(!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = currentTime - playlistFile.timestamp;
					// A non-positive max age accepts a playlist of any age
					if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						// The contents are read only after the age check passes. FRESH is set only
						// after readPlaylist returns, so an IOException from the read ends in the
						// catches below instead.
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
			catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so a component without a reference to the service
	 * can poll it. Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException
	 * if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.example.zm.Audio66841.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio66841_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Writes playlist to filename and sends PLAYLIST_SAVED with the file name. A null playlist, a
	 * null or empty name, or an IOException ends in ERROR_SAVING and an ERROR broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced before saving starts, so CANCEL and onDestroy act on this
			// save's task. Because status is SAVING, onDestroy leaves it running.
			playlistFile = new PlaylistFile(playlist);
			if(playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.zm.Audio66841.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
				}
				catch(IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * Updates the field and the stored preference together. commit writes synchronously before
	 * returning, so getStatus afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.example.zm.Audio66841.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Takes its STATUS extra from the status field, so every caller sets the failure status first.
	 * The file name and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.zm.Audio66841.PlaylistManager.broadcast.ERROR");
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
	 * These checks read the persisted status rather than the field, so they need only a
	 * ContextWrapper and no running service instance.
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

	public Audio66841_PlaylistManager() {
		// The name passed up labels the IntentService worker thread.
		super("Audio66841_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An unfinished file task is marked CANCELLED unless a save is under way, so a running
		// save is left to finish. An unfinished expansion is always cancelled.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = TaskState.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread for one intent at a time, so requests run in
	 * the order they were started.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.example.zm.Audio66841.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String fileName = intent.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra("com.example.zm.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(fileName != null && !"".equals(fileName)) {
					// loadPlaylist replaces playlistFile, and the cancellation check below reads
					// that new task.
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// A file cancelled while loadPlaylist ran counts as a cancellation,
					// the same as the cancelled flag or a cancelled expander.
					if(!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if(playlist == null) {
							Intent failedToLoadPlaylistIntent = new Intent();
							failedToLoadPlaylistIntent.setAction("com.example.zm.Audio66841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							failedToLoadPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, such as NOT_FOUND, STALE,
							// or ERROR_LOADING.
							failedToLoadPlaylistIntent.putExtra("com.example.zm.PlaylistManager.extra.STATUS", status.name());
							failedToLoadPlaylistIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(failedToLoadPlaylistIntent);
						}
						else if(playlist != null) {
							Intent loadedPlaylistIntent = new Intent();
							loadedPlaylistIntent.setAction("com.example.zm.Audio66841.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so a
							// receiver calling getCurrentPlaylist sees the new one.
							currentPlaylist = playlist;
							loadedPlaylistIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(loadedPlaylistIntent);
						}
					}
					else {
						// Cancellation overwrites whatever status loadPlaylist left, even FRESH.
						// The playlist just read is dropped and currentPlaylist stays unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if("com.example.zm.Audio66841.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static playlist is read once, so a setCurrentPlaylist call from another
				// thread does not change the input partway through.
				Playlist inputPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if(inputPlaylist != null) {
					final String inputPlaylistId = inputPlaylist.getId();
					final int filesResId = intent.getIntExtra("com.example.zm.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.example.zm.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.example.zm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.example.zm.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME");
					// A missing filename extra is null, which passes the empty-string test. With
					// SAVE_AFTER_EXPANDING true, savePlaylist(null) then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.example.zm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL received at any time before this point ends the request before any
					// resource array is read.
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
								// The builder receives the input playlist's tracks and metadata
								// first, then the tracks described by the four resource arrays.
								expandedPlaylist = playlistExpander
													.withTracks(inputPlaylist.getTracks())
													.withTitle(inputPlaylist.getTitle())
													.withDescription(inputPlaylist.getDescription())
													.withCategory(inputPlaylist.getCategory())
													.withTracks(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					// Cancellation is checked before the build result, so a cancel arriving during
					// build wins even when build returned a playlist.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null) {
							Intent expandedPlaylistIntent = new Intent();
							expandedPlaylistIntent.setAction("com.example.zm.Audio66841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the EXPANDED broadcast. A requested
							// save runs only afterwards and sends its own SAVED or ERROR
							// broadcast.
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
			else if("com.example.zm.Audio66841.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVING is set before the input is checked. A null current playlist or a bad file
				// name moves it to ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME"));
			}
			else if("com.example.zm.Audio66841.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a CANCEL takes effect while an
		// earlier request is still running on the worker thread.
		if(intent != null) {
			final String action = intent.getAction();
			if("com.example.zm.Audio66841.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to super, which queues it, and onHandleIntent then
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
