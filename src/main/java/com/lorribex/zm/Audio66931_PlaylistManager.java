/*
 * Runs playlist jobs as a queued background service: LOAD reads a saved playlist and keeps it only
 * if it is young enough, EXPAND builds a larger playlist from the one in memory plus string-array
 * resources, and SAVE writes the in-memory playlist to a file. The static currentPlaylist passes
 * results between requests, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND
 * stored. Each stage calls setStatus, which keeps the status in private shared preferences for the
 * static checks to poll, and each outcome is broadcast. CANCEL is handled in onStartCommand, which
 * flags the running job through volatile fields and stops the service.
 */
package com.lorribex.zm;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService delivers queued intents to onHandleIntent one at a time on one worker thread, so
 * load, expand and save never overlap within an instance.
 */
public class Audio66931_PlaylistManager extends IntentService {

	public Audio66931_PlaylistManager() {
		super("Audio66931_PlaylistManager");
	}

	/** Playlist currently held in memory, shared by all instances of this service. */
	private static Playlist currentPlaylist = null;
	
	/** Kept so that running loads, saves and expansions can be cancelled. */
	private volatile PlaylistFile fileStore;
	/**
	 * Replaced on each EXPAND; volatile because onStartCommand and onDestroy read it on the main
	 * thread while the worker builds.
	 */
	private volatile PlaylistExpander expander;
	/** Set once a cancel request has been received. */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus; the error and not-loaded broadcasts
	 * read their STATUS extra from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Returns the playlist currently held in memory.
	 * 
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only if the load is neither cancelled nor failed and the age passes the
	 * limit; else null, with the reason left in status: STALE, NOT_FOUND, ERROR_LOADING, or still
	 * LOADING after a cancel.
	 */
	private Playlist loadPlaylist(final String aFilename,
			final long aMaxMillisecs) {
		Playlist aPlaylist = null;
		
		fileStore = new PlaylistFile();
		if (fileStore != null) {
			try {
				// Reading the clock before loading keeps the load's own duration out of the age.
				final long aCurrentTimeInMillis = System.currentTimeMillis();
				fileStore.load(this, aFilename);
				if (!fileStore.isCancelled() && !fileStore.isFailed()) {
					// Under the default limit of 86400000 ms, a timestamp 3600000 ms old passes,
					// one 90000000 ms old is STALE, and one ahead of the clock gives a negative
					// age, also STALE.
					final long anAge = (aCurrentTimeInMillis - fileStore.timestamp);
					// A non-positive maximum age accepts a playlist of any age.
					if (aMaxMillisecs <= 0 || (anAge >= 0 && anAge <= aMaxMillisecs)) {
						aPlaylist = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return aPlaylist;
	}

	
	/** Reads the last status stored in the shared preferences,
	 * UNKNOWN if none has been stored.
	 * 
	 * @param aContextWrapper
	 * @return
	 */
	static PlaylistStatus readStatus(final ContextWrapper aContextWrapper) {
		PlaylistStatus aResult = PlaylistStatus.UNKNOWN;

		// Must name the same preference file as setStatus, or readers would only see UNKNOWN.
		final SharedPreferences statusPrefs =
				aContextWrapper.getSharedPreferences("com.example.zm.Audio66931.PlaylistManager",
						MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the string names no PlaylistStatus
			// constant; setStatus stores only name() of a constant.
			aResult = PlaylistStatus.valueOf(
					statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return aResult;
	}


	/**
	 * Static, so the playlist set here is the starting point of the next EXPAND or SAVE in any
	 * instance.
	 */
	static void setCurrentPlaylist(final Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	/** Saves the playlist to the given file and broadcasts
	 * PLAYLIST_SAVED, or ERROR when the playlist or filename
	 * is missing or writing fails.
	 * 
	 * @param aPlaylist
	 * @param aFilename
	 */
	private void savePlaylist(final Playlist aPlaylist,
			final String aFilename) {
		// A null playlist, or a null or empty filename, goes straight to the ERROR_SAVING tail.
		if (aPlaylist != null && aFilename != null && !"".equals(aFilename)) {
			// Repeated because EXPAND arrives here with status EXPANDED; SAVING is what stops
			// onDestroy from cancelling the write.
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field points a cancel during the write at this save rather than an
			// earlier load.
			fileStore = new PlaylistFile(aPlaylist);
			if (fileStore == null) return;
			try {
				fileStore.save(this, aFilename);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent aResultIntent = new Intent();
				aResultIntent.setAction("com.example.zm.Audio66931"
						+ ".PlaylistManager.broadcast.PLAYLIST_SAVED");
				aResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				aResultIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME",
						aFilename);
				sendBroadcast(aResultIntent);
				
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				// And takes through to ERROR_SAVING state.
			}
		}
		
		// Reached on a rejected argument or an IOException from save; a null filename is omitted
		// from the broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(aFilename, null);
	}
	

	/**
	 * commit writes synchronously, so the static status checks see the new value once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus aStatus) {
		status = aStatus;
		
		final SharedPreferences aPreferences = getSharedPreferences(
				"com.example.zm.Audio66931.PlaylistManager", MODE_PRIVATE);
		if (aPreferences != null) {
			final SharedPreferences.Editor aWriter = aPreferences.edit();
			if (aWriter != null) {
				aWriter.putString("STATUS", aStatus.name());
				aWriter.commit();
			}
		}
	}
	
	/**
	 * STATUS comes from the field, so callers set the failure status before calling; null
	 * arguments leave their extras out.
	 */
	private void broadcastError(final String aFilename,
			final String aPlaylistId) {
		final Intent aResultIntent = new Intent();
		aResultIntent.setAction("com.example.zm.Audio66931"
				+ ".PlaylistManager.broadcast.ERROR");
		aResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		aResultIntent.putExtra("com.example.zm.PlaylistManager.extra.STATUS",
				status.name());
		if (aFilename != null) {
			aResultIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME",
					aFilename);
		}
		if (aPlaylistId != null) {
			aResultIntent.putExtra("com.example.zm.PlaylistManager.extra.PLAYLIST_ID",
					aPlaylistId);
		}
		sendBroadcast(aResultIntent);
	}

	/** Convenience checks on the stored status.
	 * @param aContext
	 * 
	 * @return
	 */
	static boolean isExpanding(final ContextWrapper aContext) {
		// Reads preferences rather than an instance field, so any component can ask without
		// holding the service.
		return (readStatus(aContext) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper aContext) {
		final PlaylistStatus aCandidateStatus = readStatus(aContext);
		return (aCandidateStatus == PlaylistStatus.LOADING
				|| aCandidateStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper aContext) {
		final PlaylistStatus aCandidateStatus = readStatus(aContext);
		return (aCandidateStatus == PlaylistStatus.SAVING
				|| aCandidateStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save is left to finish while status is SAVING; a pending or running load is marked
		// cancelled via its state field, and the expander via cancel().
		if (status != PlaylistStatus.SAVING
				&& fileStore != null
				&& (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = TaskState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent anIntent) {
		if (anIntent != null) {
			final String anAction = anIntent.getAction();
			if ("com.example.zm.Audio66931.PlaylistManager.action.LOAD".equals(anAction)) {
				// Stored before reading the extras so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				
				final String aFilename =
						anIntent.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; zero or less accepts a playlist of
				// any age.
				final long aMaxMillisecs =
						anIntent.getLongExtra(
								"com.example.zm.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				// A null or empty filename fails immediately with ERROR_LOADING.
				if (aFilename != null && !"".equals(aFilename)) {

					final Playlist aNewPlaylist = loadPlaylist(aFilename, aMaxMillisecs);
					
					// Cancellation is tested before the result, so a playlist read just before a
					// cancel is dropped and currentPlaylist is unchanged.
					if (cancelled || (fileStore != null && fileStore.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(aFilename, null);
					} else if (aNewPlaylist != null) {
						/* The status is already set appropriately within loadPlaylist().
						 */
						if (aNewPlaylist != null) {
							final Intent aResultIntent = new Intent();
							aResultIntent.setAction("com.example.zm.Audio66931"
									+ ".PlaylistManager.broadcast.PLAYLIST_LOADED");
							aResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful, uncancelled load replaces currentPlaylist; status
							// stays FRESH as loadPlaylist set it.
							currentPlaylist = aNewPlaylist;
							aResultIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME",
									aFilename);
							sendBroadcast(aResultIntent);
						}
					} else {
						// The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent aResultIntent = new Intent();
						aResultIntent.setAction("com.example.zm.Audio66931"
								+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						aResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						aResultIntent.putExtra("com.example.zm.PlaylistManager.extra.STATUS",
								status.name());
						aResultIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME",
								aFilename);
						sendBroadcast(aResultIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(aFilename, null);
				}
			} else if ("com.example.zm.Audio66931.PlaylistManager.action.EXPAND".equals(anAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local so the expansion works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist anOldPlaylist = currentPlaylist;
				Playlist aNewPlaylist = null;
				String aPlaylistId = null;

				if (anOldPlaylist != null) {
					aPlaylistId = anOldPlaylist.getId();

					final int aFilesResourceId = anIntent.getIntExtra(
							"com.example.zm.PlaylistManager.extra.FILES_RES_ID", 0);
					final int aTitlesResourceId = anIntent.getIntExtra(
							"com.example.zm.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int aDescriptionsResourceId = anIntent.getIntExtra(
							"com.example.zm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int aTrackTypesResourceId = anIntent.getIntExtra(
							"com.example.zm.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String aFilename =
							anIntent.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME");
					// Requires the flag and a filename other than the empty string; a null
					// filename passes here and is rejected by savePlaylist with ERROR_SAVING.
					final boolean shouldSave =
							!"".equals(aFilename) 
									&& anIntent.getBooleanExtra(
											"com.example.zm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// An earlier cancel ends the request before an expander is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, anOldPlaylist.getId());
						return;
					} else if (anOldPlaylist != null) {
						final Resources aResources = getResources();
						if (aResources != null) {
							// Kept in the field before building so a cancel from onStartCommand
							// can reach it mid-build.
							expander = new PlaylistExpander(anOldPlaylist.getId(),
									anOldPlaylist.getName());
							if (expander != null) {
								final String[] aTrackFiles = aResources.getStringArray(aFilesResourceId);
								final String[] aTrackTitles = aResources.getStringArray(aTitlesResourceId);
								final String[] aTrackDescriptions = aResources.getStringArray(
										aDescriptionsResourceId);
								final String[] aTrackTypes = aResources.getStringArray(aTrackTypesResourceId);
								// Begins with the old playlist's tracks, title, description and
								// category, then adds tracks from the four resource arrays.
								aNewPlaylist = expander.withTracks(anOldPlaylist.getTracks())
										.withTitle(anOldPlaylist.getTitle())
										.withDescription(anOldPlaylist.getDescription())
										.withCategory(anOldPlaylist.getCategory())
										.withTracks(aTrackFiles, aTrackTitles, aTrackDescriptions, aTrackTypes)
										.build();
							}
						}
					}
					
					// A cancelled expander takes precedence over any result, so a playlist built
					// after the cancel is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, aPlaylistId);
					} else if (aNewPlaylist != null) {
						// EXPANDED is stored before the broadcast; a following save moves it to
						// SAVING, then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (aNewPlaylist != null) {
							final Intent aResultIntent = new Intent();
							aResultIntent.setAction("com.example.zm.Audio66931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							aResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = aNewPlaylist;
							aResultIntent.putExtra("com.example.zm.PlaylistManager.extra.PLAYLIST_ID",
									aNewPlaylist.getId());
							sendBroadcast(aResultIntent);
						}
						
						// Save the expanded playlist when the request asked for it.
						if (shouldSave) {
							// Runs on the same worker thread, so the save completes before the
							// next queued intent.
							savePlaylist(aNewPlaylist, aFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, aPlaylistId);
					}
				} else {
					// No playlist in memory means nothing to expand, so the error carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.example.zm.Audio66931.PlaylistManager.action.SAVE".equals(anAction)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever currentPlaylist holds when this intent is handled; null ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,
						anIntent.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME"));
			} else if ("com.example.zm.Audio66931.PlaylistManager.action.CANCEL".equals(anAction)) {
				// Handled in onStartCommand().
			}
		}
	}

	/** Handles cancel requests immediately, before they are queued.
	 * 
	 * @param intent
	 * @param flags
	 * @param startId
	 * @return
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, so a cancel reaches the job the
		// worker is running now.
		if (intent != null) {
			final String anAction = intent.getAction();
			if ("com.example.zm.Audio66931.PlaylistManager.action.CANCEL"
					.equals(anAction)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Requests a stop; onDestroy then repeats the cancellation for work still pending
				// or running.
				stopSelf();
			}
		}

		// The CANCEL intent still goes to the superclass; onHandleIntent has an empty branch for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
