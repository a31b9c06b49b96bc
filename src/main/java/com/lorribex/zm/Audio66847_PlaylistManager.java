/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A load reads a playlist file, rejects it if older than
 * a maximum age, and publishes it in the static currentPlaylist. An expand builds a fuller
 * playlist from currentPlaylist plus four string-array resources, publishes it, and can then save
 * it; a save writes currentPlaylist to a file. Every step records a PlaylistStatus both in a field
 * and in a private SharedPreferences file, so any component can poll it through the static status
 * helpers. A cancel request is caught in onStartCommand on the main thread, where it flags the
 * running task before queued work reaches it.
 */
package com.lorribex.zm;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66847_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names carry this class's own prefix, while the extra keys below carry
	 * none.
	 */
	private static final String ACTION_LOAD = "com.example.zm.Audio66847.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.zm.Audio66847.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.zm.Audio66847.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.zm.Audio66847.PlaylistManager.action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.example.zm.Audio66847.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.example.zm.Audio66847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.example.zm.Audio66847.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.example.zm.Audio66847.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.example.zm.Audio66847.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.example.zm.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.example.zm.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.zm.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.zm.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.example.zm.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.zm.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.zm.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.zm.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.zm.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static, so a playlist loaded or expanded here outlives this service instance and is shared
	 * with getPlaylist and setPlaylist callers; EXPAND reads it as input and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach into the task
	 * that onHandleIntent is running on the worker thread.
	 */
	private volatile PlaylistFile storage;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request in onStartCommand, and checked by LOAD and EXPAND.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last status written to preferences; broadcasts read it to tell receivers why a
	 * task ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	public Audio66847_PlaylistManager() {
		super("Audio66847_PlaylistManager");
	}
	
	/**
	 * Stores a new PlaylistFile in storage before loading so that a cancel arriving on the main
	 * thread can reach the load in progress.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		long now, created;
		this.storage = new PlaylistFile();
		if (storage != null) {
			try {
				// Taking now before load means the time spent loading does not count towards the
				// file's age.
				now = System.currentTimeMillis();
				storage.load(this,filename);
				// Cancellation returns null without changing the status, so it keeps whatever the
				// caller set. Failure sets ERROR_LOADING first.
				if (storage.isFailed()) updateStatus (PlaylistStatus.ERROR_LOADING);
				if (storage.isCancelled() || storage.isFailed()) return null;
				created = storage.timestamp;
				if (maxAge > 0) {
					// Age is now minus the stored timestamp: with maxAge 86400000 (one day), a
					// file written 90000000 ms ago is STALE, and a timestamp later than now gives
					// a negative age that is also STALE. A maxAge of zero or less skips the check.
					if ((now - created) < 0 || (now - created) > maxAge) {
						updateStatus (PlaylistStatus.STALE);
						return null;
					}
				}
				// FRESH is set only after readPlaylist returns, so a readPlaylist that throws
				// IOException ends in ERROR_LOADING instead.
				p = storage.readPlaylist(this);
				updateStatus (PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for a missing file to report NOT_FOUND rather than ERROR_LOADING.
				updateStatus (PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException io) {
				io.printStackTrace();
				updateStatus (PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return p;
	}
	
	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the entry that updateStatus writes, so it works from any context in the app; UNKNOWN
	 * when nothing is stored yet, and a stored name that is not a PlaylistStatus constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.example.zm.Audio66847.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
			if (sp.contains("STATUS"))
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	/**
	 * Writes the field and the preferences entry together; commit is synchronous, so a readStatus
	 * call elsewhere sees the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences("com.example.zm.Audio66847.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Puts the current status in EXTRA_STATUS, which is what lets receivers tell a cancel from a
	 * failure; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING without creating a file
	 * task; otherwise the new PlaylistFile sits in storage, and the SAVING status keeps onDestroy
	 * from cancelling it.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
		else {
		updateStatus(PlaylistStatus.SAVING);
			storage = new PlaylistFile(p);
			if (storage == null) return;
			try {
				// SAVED and its broadcast follow only a save that returned without IOException.
				storage.save(this,filename);	
				// broadcast playlist saved
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException io) {
				io.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancels a pending or running file task unless status is SAVING, so stopping the service does
	 * not cut a save short; any pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isPending() || storage.isRunning()) {
				storage.state = TaskState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService hands over one queued intent at a time on its worker thread, so LOAD, EXPAND
	 * and SAVE never overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist p;
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, maxAge is 86400000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else {
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even though loadPlaylist returned null.
					p = loadPlaylist(filename, maxAge);
					// handle cancellation
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					// handle result
					else if (p == null) {
						Intent iResult = new Intent();
						iResult.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						iResult.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
						// loadPlaylist.
						iResult.putExtra(EXTRA_STATUS, status.name());
						iResult.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(iResult);
					}
					else {
						if (p != null) {
							// broadcast playlist loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published only on success, so a stale, missing or failed load leaves
							// the previous playlist in place.
							currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				p = null;
				// Taken into a local so that a setPlaylist call during the expand does not swap
				// the input midway.
				Playlist pTemp = currentPlaylist;
				if (pTemp == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
				else {
					final String playlistId = pTemp.getId();
					// Each id defaults to 0, which names no resource, so callers must pass all
					// four or getStringArray throws Resources.NotFoundException.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is on only when the flag is set and filename is not empty; a null
					// filename still passes here, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename)?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)?true:false;
					// abort expansion?
					if (cancelled) {
						// A cancel that arrived earlier skips the expand entirely, before any
						// resource is read and without touching currentPlaylist.
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,pTemp.getId());
						return;
					}
					else if (pTemp != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building so that onStartCommand or
							// onDestroy can cancel it while build runs.
							expander = new PlaylistExpander(pTemp.getId(), pTemp.getName());
							if (expander != null) {
								String[] urlslist, titleslist, descriptionslist, trackTypeslist;
								urlslist = resources.getStringArray(filesId);
								titleslist = resources.getStringArray(titlesId);
								descriptionslist = resources.getStringArray(descriptionsId);
								trackTypeslist = resources.getStringArray(trackTypesId);
								// The arrays go in the order files, titles, descriptions, track
								// types, and the result keeps the id and name of the playlist it
								// expands.
								p = expander
								.withTitle(pTemp.getTitle())		
								.withDescription(pTemp.getDescription())
								.withCategory(pTemp.getCategory())
								.withTracks(urlslist, titleslist, descriptionslist, trackTypeslist)
								.build();
							}
						}
					}
					// handle cancellation
					if ((expander != null && expander.isCancelled())) {
						// A cancel during build wins over the result, so a cancelled expand never
						// replaces currentPlaylist.
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					// handle result
					else if (p == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);						
					}
					else {
						// broadcast playlist expanded
						updateStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the optional save, so
							// savePlaylist writes the expanded playlist.
							currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.getId());
							sendBroadcast(broadcastIntent);
						}
						// save playlist?
						if (saveAfterExpanding)
							savePlaylist(p,filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment, whether from an earlier
				// LOAD, EXPAND or setPlaylist.
				updateStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}

	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect while an earlier task is still running instead of waiting its turn.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.storage != null) {
					this.storage.state = TaskState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
