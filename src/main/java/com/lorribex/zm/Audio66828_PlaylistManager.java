/*
 * Handles playlist loading, expanding and saving as an IntentService whose intents run one at a
 * time on a worker thread, while onStartCommand catches a cancel request at once and flags the
 * running file or expander task. LOAD reads a file, rejects it if too old and keeps the result in
 * the static loadedPlaylist. EXPAND turns that playlist into a new one using four string-array
 * resources and may save it straight away, while SAVE writes loadedPlaylist to a file. Each status
 * change goes into a field and into private shared preferences, which the static status helpers
 * read, and each outcome is sent as a broadcast.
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
 * A service to manage Audio66828 playlists: loading saved playlists, expanding
 * them and saving them.
 * 
 */
public class Audio66828_PlaylistManager extends IntentService
{
	/**
	 * The currently loaded playlist
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * The playlist file (used while loading or saving)
	 */
	private volatile PlaylistFile playlistFile;
	
	/**
	 * The expander
	 */
	private volatile PlaylistExpander expander;
	
	/**
	 * Status of this service
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Has this service been cancelled?
	 */
	private volatile boolean cancelled;
	
	/**
	 * Constructor
	 */
	public Audio66828_PlaylistManager()
	{
		// IntentService uses this name for the worker thread that runs onHandleIntent.
		super("Audio66828_PlaylistManager");		
	}
	
	/**
	 * 
	 * @return The currently loaded playlist
	 */
	static Playlist getLoadedPlaylist()
	{
		// Static, so a playlist stored by LOAD or EXPAND is visible to all instances and outside
		// callers; null until one of them or setLoadedPlaylist sets it.
		return loadedPlaylist;
	}

	/**
	 * Load a playlist from file. 
	 * @param fileName The playlist file name.
	 * @param maxPlaylistAgeMilliSecs The maximum age of the playlist. If it is
	 * older, it is marked stale and not returned. Zero or less means no limit.
	 * @return The Playlist object, or null
	 */
	private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMilliSecs)
	{
		// Gives null for a missing, failed, cancelled or stale file; status then holds the reason
		// that onHandleIntent broadcasts.
		Playlist res = null;
		// A field, not a local, so onStartCommand and onDestroy can flag this load as cancelled
		// mid-run.
		playlistFile = new PlaylistFile();
		
		if (playlistFile != null)
		{
			try
			{
				// Recorded before load so the age counts from the start of the request rather than
				// from the end of reading.
				long start = System.currentTimeMillis();
				playlistFile.load(this, fileName);
			
				// If the file reports cancelled without throwing, no status is set here and it
				// stays LOADING; one that failed without throwing gives ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					// Example: with the default limit of 86,400,000 ms, a timestamp 7,200,000 ms
					// before start is fresh; one after start gives a negative age and is stale
					// unless the limit is zero or less.
					long age = start - playlistFile.timestamp;
					
					if (maxPlaylistAgeMilliSecs <= 0 || (age >= 0 && age <= maxPlaylistAgeMilliSecs))
					{
						// Only a fresh file is read into a Playlist; for a stale one res stays
						// null.
						res = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfx)
			{
				// FileNotFoundException is a subclass of IOException, so catching it first is what
				// reports a missing file as NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return res;
	}
	
	/**
	 * Read the status of this service.
	 * @param context A context
	 * @return The status
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Returns the value last committed by setStatus, usable without a service reference;
		// UNKNOWN if none was ever stored.
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.lorribex.zm.Audio66828.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// Enum.valueOf throws IllegalArgumentException unless the stored text names a
				// PlaylistStatus constant.
				res = 
					PlaylistStatus.valueOf(
						prefs.getString(
							"STATUS", 
							PlaylistStatus.UNKNOWN.name()
						)
					);
			}
		}
		
		return res;
	}
	
	/**
	 * Set the loaded playlist.
	 * @param loadedPlaylist The playlist
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		Audio66828_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Save the playlist to file
	 * @param playlist
	 * @param fileName 
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// Without a playlist or a non-empty file name nothing is written and control drops to the
		// ERROR_SAVING path.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onStartCommand can flag it on cancel; onDestroy does not
			// touch it while the status is SAVING.
			playlistFile = new PlaylistFile(playlist);
			
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					Intent saved = new Intent();
					
					saved.setAction("com.lorribex.zm.Audio66828.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	    		saved.addCategory(Intent.CATEGORY_DEFAULT);
    	    		saved.putExtra("com.lorribex.zm.PlaylistManager.extra.FILENAME", fileName);
	        	   						
					this.sendBroadcast(saved);
					// This return is what keeps a successful save away from the error status and
					// broadcast below.
					return;
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		// Reached on invalid input or an IOException; a null fileName means the error broadcast
		// has no file name extra.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);		
	}

	/**
	 * Set the status 
	 * @param status The new status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is used by broadcastError and onDestroy here; the shared preference copy
		// serves the static helpers.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.lorribex.zm.Audio66828.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null)
			{
				edit.putString("STATUS", status.name());
				// commit is synchronous, so readStatus sees the new value as soon as setStatus
				// returns.
				edit.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error condition
	 * @param fileName The file name involved (if applicable)
	 * @param playlistID The playlistID involved (if applicable)
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent error = new Intent();
		
		error.setAction("com.lorribex.zm.Audio66828.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so receivers can tell ERROR_SAVING from
		// CANCELLED_LOADING and the rest.
		error.putExtra("com.lorribex.zm.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
		{
			error.putExtra("com.lorribex.zm.PlaylistManager.extra.FILENAME", fileName);
		}
		
		if (playlistID != null)
		{
			error.putExtra("com.lorribex.zm.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
		this.sendBroadcast(error);
	}
	
	/**
	 * Is a service expanding a playlist?
	 * @param context
	 * @return 
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is this service loading a playlist?
	 * @param context
	 * @return Whether it is loading or not
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING is reported as loading here and as saving by isSaving, so an expansion looks
		// busy to either check.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is this service saving a playlist?
	 * @param context
	 * @return Is it saving or not?
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
	
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// The file task is not marked cancelled during a save; under any other status a pending or
		// running one is.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			{
				playlistFile.state = TaskState.CANCELLED;
			}
		}
	
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// Only the EXPAND branch sets it; after a successful build it decides whether
			// savePlaylist runs.
			boolean saveAfterExpanding = false;
			
			final String action = intent.getAction();
			
			if ("com.lorribex.zm.Audio66828.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.lorribex.zm.PlaylistManager.extra.FILENAME");
				// The default 1440 * 60 * 1000 equals 86,400,000 ms, one day; the int product fits
				// and is widened to long.
				final long maxAgeMilliSecs = intent.getLongExtra(
					"com.lorribex.zm.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					1440 * 60 * 1000
				);
			
				Playlist loaded = null;
				
				if (fileName != null && !"".equals(fileName))
				{
					loaded = loadPlaylist(fileName, maxAgeMilliSecs);
				
					// Tested after loadPlaylist, so a cancel during loading takes precedence and
					// any playlist read is not kept. The expander test sees whatever expander an
					// earlier EXPAND left in this instance.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loaded != null)
					{
						if (loaded != null)
						{
							Intent playlistLoaded = new Intent();
				
							playlistLoaded.setAction("com.lorribex.zm.Audio66828.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					
							// Set before the broadcast so a receiver calling getLoadedPlaylist
							// gets the new playlist.
							loadedPlaylist = loaded;
					
							playlistLoaded.putExtra("com.lorribex.zm.PlaylistManager.extra.FILENAME", fileName);
	        	   						
							this.sendBroadcast(playlistLoaded);
						}
					}
					else
					{
						Intent notLoaded = new Intent();
						
						notLoaded.setAction("com.lorribex.zm.Audio66828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
    					// The status tells why nothing was loaded: NOT_FOUND, STALE,
    					// or ERROR_LOADING.
    					notLoaded.putExtra("com.lorribex.zm.PlaylistManager.extra.STATUS", status.name());
    	   				notLoaded.putExtra("com.lorribex.zm.PlaylistManager.extra.FILENAME", fileName);	
	        	   						
						this.sendBroadcast(notLoaded);
					}
				}
				else
				{
					// A missing or empty file name is a load error and no file is opened.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.lorribex.zm.Audio66828.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taken once so the expansion uses a single playlist even if setLoadedPlaylist
				// changes the static field during it.
				final Playlist playlistToExpand = loadedPlaylist;
				Playlist expanded = null;
				
				if (playlistToExpand != null)
				{
					final String playlistId = playlistToExpand.getId();
					
					// Every extra is a string-array resource ID; an absent extra yields zero.
					final int filesResId = intent.getIntExtra("com.lorribex.zm.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.lorribex.zm.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.lorribex.zm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.lorribex.zm.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	
					final String fileName = intent.getStringExtra("com.lorribex.zm.PlaylistManager.extra.FILENAME");
					
					// "".equals(null) is false, so a null file name passes; savePlaylist later
					// rejects it with ERROR_SAVING.
					if (!"".equals(fileName) && intent.getBooleanExtra("com.lorribex.zm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					{
						saveAfterExpanding = true;
					}
					
					// If a cancel came in before this intent was reached, the expansion ends here
					// before any resources are read.
					if (cancelled)
					{
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.getId());
						return;
					}
					else
					{
						if (playlistToExpand != null)
						{
							final Resources resources = getResources();
							
							if (resources != null)
							{
								// Put in the field before building so onStartCommand or onDestroy
								// can cancel it while build runs.
								expander = new PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getName());
								
								if (expander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
	
									// The new playlist copies id, name, title, description and
									// category from the loaded one and gets its tracks from the
									// four arrays.
									expanded = 
										expander
											.withTitle(
												playlistToExpand.getTitle()
											)
											.withDescription(
												playlistToExpand.getDescription()
											)
											.withCategory(
												playlistToExpand.getCategory()
											)
											.withTracks(
												files, 
												titles, 
												descriptions, 
												trackTypes
											)
											.build();
								}
							}
						}
					}

					// With no expander there was no build, so the null check decides; a cancelled
					// expander gives CANCELLED_EXPANDING even if build returned a playlist.
					if (expander == null || !expander.isCancelled())
					{
						if (expanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							if (expanded != null)
							{
								Intent expIntent = new Intent();
	
								expIntent.setAction("com.lorribex.zm.Audio66828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist takes the loaded one's place, so a later
								// SAVE writes it.
								loadedPlaylist = expanded;
								expIntent.putExtra("com.lorribex.zm.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
								
								this.sendBroadcast(expIntent);
							}
							
							if (saveAfterExpanding)
							{
								// Comes after the EXPANDED broadcast, so receivers get that first,
								// then PLAYLIST_SAVED or an ERROR broadcast.
								savePlaylist(expanded, fileName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);						
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					}
				}
				else
				{
					// No playlist was loaded or set, so there is nothing to expand; the error has
					// no file name or id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);						
				}
			}
			else if ("com.lorribex.zm.Audio66828.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.lorribex.zm.PlaylistManager.extra.FILENAME");
				// Writes whatever the last LOAD or EXPAND stored; with nothing stored,
				// savePlaylist reports ERROR_SAVING for the given file name.
				savePlaylist(loadedPlaylist, fileName);
			}
			else if ("com.lorribex.zm.Audio66828.PlaylistManager.action.CANCEL".equals(action))
			{
				// Do nothing, handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.lorribex.zm.Audio66828.PlaylistManager.action.CANCEL".equals(action))
			{
				// Runs on the main thread when the intent arrives and before it is queued, so a
				// load or expansion already on the worker thread sees these flags.
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = TaskState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// super below still queues the CANCEL intent; onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);		
	}
}
