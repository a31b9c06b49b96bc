/*
 * Processes playlist requests sequentially as an IntentService: LOAD reads a PlaylistFile and
 * refuses it when too old, EXPAND builds a new playlist from the current one and four string-array
 * resources through PlaylistExpander, and SAVE writes the current playlist out. Results land in a
 * static current playlist shared by all instances, and each outcome is announced by a broadcast.
 * Status changes pass through setStatus, which stores them in a field and in private
 * SharedPreferences, so the static query helpers work from any context. A CANCEL intent is handled
 * in onStartCommand, setting flags that onHandleIntent checks after loading or building.
 */
package com.lorribex.zm;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66978_PlaylistManager extends IntentService {

	/* Variables */
	private static Playlist currentPlaylist;

	/**
	 * Only ever set to true, in onStartCommand; once set, each later LOAD or EXPAND handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * The PlaylistFile of the most recent load or save; volatile because onStartCommand and
	 * onDestroy touch it on the main thread while the worker thread uses it.
	 */
	private volatile PlaylistFile store;
	private volatile PlaylistExpander expander;
	/**
	 * Copy of the last status passed to setStatus; onDestroy checks it for SAVING and broadcasts
	 * include its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* Methods */

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the status persisted by setStatus, or UNKNOWN if none was stored; valueOf throws
	 * IllegalArgumentException when the stored text names no PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.example.zm.Audio66978.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio66978_PlaylistManager() {
		super("Audio66978_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * On destroy, a pending or running store is cancelled only when status is not SAVING, since
	 * during a save store is the writer; a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Do not cancel ongoing save
		if (status != PlaylistStatus.SAVING) {
			// Cancel current load
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = TaskState.CANCELLED;
				}
			}
		}
		// Cancel current expansion
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		Playlist p;
		final String action = intent.getAction();
		if ("com.example.zm.Audio66978.PlaylistManager.action.LOAD".equals(action)) {
			// Load playlist action
			setStatus(PlaylistStatus.LOADING);
			String filename = intent
					.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME");
			// Default maximum age is 86400000 ms, or 24 hours; a value of zero or less disables
			// the staleness test in loadPlaylist.
			long max_age = intent.getLongExtra(
					"com.example.zm.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			// An absent or empty filename is refused before any file work, with ERROR_LOADING and
			// the filename, possibly null, in the ERROR broadcast.
			if (filename == null || "".equals(filename)) {
				// Report error
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// A cancelled load leaves status at LOADING, and the test below turns it into
				// CANCELLED_LOADING; an expander cancelled during an earlier EXPAND also counts
				// here.
				Playlist playlist = loadPlaylist(filename, max_age);
				// If the task was cancelled
				if (cancelled
						|| (store != null && store.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// Report error
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// Report error
					Intent broadcastIntent = new Intent();
					// PLAYLIST_NOT_LOADED carries the status left by loadPlaylist, such as
					// NOT_FOUND or STALE, so receivers can distinguish the causes.
					broadcastIntent
							.setAction("com.example.zm.Audio66978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.example.zm.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra(
							"com.example.zm.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(broadcastIntent);
				} else {
					// Set before broadcasting so a receiver that calls getCurrentPlaylist sees the
					// loaded playlist.
					setCurrentPlaylist(playlist);
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.example.zm.Audio66978.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.example.zm.PlaylistManager.extra.FILENAME",
							filename);
					// Set response
					sendBroadcast(broadcastIntent);
				}
			}
		} else if ("com.example.zm.Audio66978.PlaylistManager.action.EXPAND".equals(action)) {
			// Expand playlist action
			setStatus(PlaylistStatus.EXPANDING);
			// Load playlist
			Playlist source = getCurrentPlaylist();
			// Expansion needs a current playlist from an earlier LOAD or EXPAND; without one,
			// ERROR_EXPANDING is broadcast with no filename or id.
			if (source == null) {
				// Report error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				// Kept so later error broadcasts can still name the source playlist.
				String source_id = source.getId();
				// Get arguments
				int files_res_id = intent
						.getIntExtra(
								"com.example.zm.PlaylistManager.extra.FILES_RES_ID",
								0);
				int titles_res_id = intent
						.getIntExtra(
								"com.example.zm.PlaylistManager.extra.TITLES_RES_ID",
								0);
				int descriptions_res_id = intent
						.getIntExtra(
								"com.example.zm.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int track_types_res_id = intent
						.getIntExtra(
								"com.example.zm.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				String filename = intent
						.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME");
				// Null filename passes the first test because null is not the empty string.
				// Example: no FILENAME with SAVE_AFTER_EXPANDING true sends PLAYLIST_EXPANDED,
				// then savePlaylist rejects the null name and broadcasts ERROR with ERROR_SAVING.
				boolean save = !"".equals(filename)
						&& intent
								.getBooleanExtra(
										"com.example.zm.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
				p = null;
				// If the task was cancelled
				if (cancelled) {
					// Report error
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.getId());
					return;
				} else {
					// Expand new playlist
					if (source != null) {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field before building so a CANCEL during the build can
							// reach it.
							expander = new PlaylistExpander(source.getId(),
									source.getTitle());
							if (expander != null) {
								// The four arrays come from resource ids in the intent, each
								// defaulting to 0 when its extra is missing.
								String[] relative_file_names = r
										.getStringArray(files_res_id);
								String[] track_titles = r
										.getStringArray(titles_res_id);
								String[] track_descriptions = r
										.getStringArray(descriptions_res_id);
								String[] track_types = r
										.getStringArray(track_types_res_id);
								p = expander
								// (re-)Set source's title
										.withTitle(source.getTitle())
										// (re-)Set source's description
										.withDescription(source.getDescription())
										// (re-)Set source's category
										.withCategory(source.getCategory())
										// Merge content
										.withTracks(relative_file_names, track_titles,
												track_descriptions,
												track_types)
										// Generate playlist
										.build();
							}
						}
					}
				}
				// If the expansion was cancelled
				if (expander != null && expander.isCancelled()) {
					// Report error
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Checked ahead of the result, so a cancelled build lands here even if it
					// returned a playlist.
					broadcastError(null, source_id);
				} else if (p == null) {
					// Report error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, source_id);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// Set new current playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.example.zm.Audio66978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes current, so a later SAVE writes it; the
					// requested save runs only after PLAYLIST_EXPANDED is sent.
					setCurrentPlaylist(p);
					broadcastIntent.putExtra(
							"com.example.zm.PlaylistManager.extra.PLAYLIST_ID",
							p.getId());
					// Set response
					sendBroadcast(broadcastIntent);
					// Save playlist if requested
					if (save)
						savePlaylist(p, filename);
				}
			}
		} else if ("com.example.zm.Audio66978.PlaylistManager.action.SAVE".equals(action)) {
			// Status turns SAVING before the filename is checked, so onDestroy stops cancelling
			// store from here; savePlaylist ends in SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			// Get filename
			String filename = intent.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME");
			// Save current playlist
			savePlaylist(getCurrentPlaylist(), filename);
		} else if ("com.example.zm.Audio66978.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Called on the main thread for every intent before super queues it, so CANCEL acts at once on
	 * a request still running on the worker thread; the queued CANCEL later does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.zm.Audio66978.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// Cancel current load
				if (store != null)
					store.state = TaskState.CANCELLED;
				// Cancel current expansion
				if (expander != null)
					expander.cancel();
				// Stopping triggers onDestroy, which once more cancels any load or expansion still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/* Helper methods */

	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist p = null;
		// Load playlist from file
		store = new PlaylistFile();
		if (store != null) {
			try {
				// Taken before the read so time spent loading is not counted in the file's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// If the load was cancelled or failed
				if (store.isCancelled() || store.isFailed()) {
					// Report error; a cancellation is reported by the caller
					if (store.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					p = null;
					return p;
				}
				// Age comes from the file's stored timestamp. Example: max_age 86400000 with a
				// timestamp 90000000 ms old gives age 90000000, so status is STALE and null is
				// returned; a future timestamp gives a negative age and is also stale.
				long age = now - store.timestamp;
				if (max_age > 0 && (age < 0 || age > max_age)) {
					// Report error
					setStatus(PlaylistStatus.STALE);
				} else {
					// Convert them to objects
					p = store.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// Report error
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Report error
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null is returned on every path but a fresh read, and status then holds the reason.
		return p;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Validate parameters
		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			// The new writer replaces store, so a CANCEL during the save sets this writer's state
			// to CANCELLED.
			setStatus(PlaylistStatus.SAVING);
			// Attempt to save
			store = new PlaylistFile(playlist);
			if (store == null)
				return;
			try {
				store.save(this, filename);
				// Successful save
				setStatus(PlaylistStatus.SAVED);
				// Set response
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.example.zm.Audio66978.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.example.zm.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(broadcastIntent);
				// Returning avoids the error report below, reached by a null playlist, a null or
				// empty filename, or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Report error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field changes first, then commit writes the name synchronously, so getStatus called
	 * afterwards returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.example.zm.Audio66978.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * One ERROR broadcast with the current status, plus filename and playlist id when non-null;
	 * the status name is what separates load, expand and save failures.
	 */
	private void broadcastError(String filename, String source_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.zm.Audio66978.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Populate extras
		broadcastIntent.putExtra("com.example.zm.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME",
					filename);
		if (source_id != null)
			broadcastIntent.putExtra("com.example.zm.PlaylistManager.extra.PLAYLIST_ID",
					source_id);
		// Set response
		sendBroadcast(broadcastIntent);
	}
}
