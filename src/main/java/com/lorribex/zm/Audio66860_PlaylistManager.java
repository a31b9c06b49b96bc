/*
 * Handles playlist load, expand and save requests one at a time on a background worker, choosing
 * the work by intent action and reporting each outcome by broadcast. Every step records a
 * PlaylistStatus in the status field and in private SharedPreferences, so the static readStatus,
 * isLoading, isSaving and isExpanding queries can follow progress from any context. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which a later EXPAND uses as its source
 * and a later SAVE writes out. A CANCEL intent is acted on in onStartCommand, on the main thread,
 * by flagging the service and the task objects the worker is running.
 */
package com.lorribex.zm;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66860_PlaylistManager extends IntentService
{
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and onDestroy read
	 * this field rather than the preferences.
	 */
	private volatile PlaylistStatus 		status = PlaylistStatus.UNKNOWN;
	/**
	 * storage and expander hold the task the worker is running; they are volatile because
	 * onStartCommand and onDestroy read them from the main thread to cancel that task.
	 */
	private volatile PlaylistFile 			storage;
	private volatile PlaylistExpander 		expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so for the rest of this instance's life every
	 * LOAD ends as CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
	 */
	private volatile boolean 				cancelled;
	
	/**
	 * Static, so it outlives each service instance; a successful LOAD or EXPAND writes it, and so
	 * does setCurrentPlaylist.
	 */
	private static Playlist 				currentPlaylist;
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	
	/**
	 * Returns a playlist only when the file loads and passes the age check; every other outcome
	 * returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		
		this.storage = new PlaylistFile();
		if ( this.storage != null )
		{
			try
			{
				long now = System.currentTimeMillis();
				
				storage.load(this, filename);
				
				// Returns null. A failure sets ERROR_LOADING first; a cancellation sets no new
				// status, so the status stays LOADING.
				if ( storage.isFailed() )
					setStatus(PlaylistStatus.ERROR_LOADING);
				if ( storage.isCancelled() || storage.isFailed() )
					return result;
				
				// Age is the request time minus the file's stored timestamp. Example: now
				// 1,000,000 and timestamp 900,000 give 100,000 ms, which is STALE with maxAge
				// 50,000 and FRESH with the default 86,400,000.
				long fileAge = now-storage.timestamp;

				// A maxAge of zero or less turns the age check off, and a negative age, from a
				// timestamp later than now, also counts as STALE.
				if ( maxAge > 0 && ( fileAge < 0 || fileAge > maxAge ) )
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					result = storage.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException must be caught ahead of IOException, its superclass, or
				// Java rejects the code; an IOException from readPlaylist also ends here as
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	
	/**
	 * Reads the status that setStatus stored, so any component holding a ContextWrapper can poll
	 * progress; gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.example.zm.Audio66860.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if ( prefs != null && prefs.contains("STATUS") )
		{
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}

		return result;
	}
	
	
	/**
	 * Lets the app supply the source for a later EXPAND or SAVE without loading a file.
	 */
	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}
	
	
	public Audio66860_PlaylistManager()
	{
		super("Audio66860_PlaylistManager");
	}

	
	/**
	 * error starts true and is cleared only for a non-null playlist with a non-empty filename, so
	 * a null current playlist or a missing name goes straight to ERROR_SAVING and an error
	 * broadcast. PLAYLIST_SAVED is sent only when save returns without an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = true;
		
		if ( playlist != null && filename != null && ! "".equals(filename) )
		{
			error = false;
			
			// While the status is SAVING, onDestroy leaves the storage task alone.
			setStatus(PlaylistStatus.SAVING);

			this.storage = new PlaylistFile(playlist);
			if ( this.storage == null )
				return;
			
			try
			{
				storage.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				//	Inform the app of the saved playlist via a broadcast.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.example.zm.Audio66860.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				error = true;
				e.printStackTrace();
			}
		}
		
		if ( error )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	/**
	 * commit writes synchronously, so the status is stored before the next step or broadcast runs.
	 */
	private void setStatus(PlaylistStatus value)
	{
		this.status = value;
		SharedPreferences prefs = getSharedPreferences("com.example.zm.Audio66860.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Carries the current status name so receivers can tell which operation failed or was
	 * cancelled; filename and playlist ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.zm.Audio66860.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.zm.PlaylistManager.extra.STATUS", this.status.name());
		if ( filename != null )
			broadcastIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME", filename);
		if ( playlistID != null )
			broadcastIntent.putExtra("com.example.zm.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(broadcastIntent);
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts here and in isSaving, so both checks report busy during an expand.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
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
		// On destroy a storage task is cancelled unless a save is under way; a pending or running
		// expander is always cancelled.
		if ( this.status != PlaylistStatus.SAVING )
		{
			if ( this.storage != null && ( this.storage.isPending() || this.storage.isRunning() )  )
				this.storage.state = TaskState.CANCELLED;
		}
		
		if ( this.expander != null && ( this.expander.isPending() || this.expander.isRunning() )  )
			this.expander.cancel();

		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( "com.example.zm.Audio66860.PlaylistManager.action.LOAD".equals(action) )
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME");
				// With no extra the limit is 24 hours; zero or less accepts a file of any age.
				long maxAge = intent.getLongExtra("com.example.zm.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24 hours
				
				if ( filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAge);
					
					// Checked after the load returns; the service flag, the storage task or an
					// expander left from an earlier EXPAND in this instance each turn the result
					// into CANCELLED_LOADING, even when a playlist was read.
					if ( this.cancelled || ( this.storage != null && this.storage.isCancelled() ) || ( this.expander != null && this.expander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ( playlist != null )
					{
						if ( playlist != null )
						{
							//	Inform the app of the loaded playlist via a broadcast.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.example.zm.Audio66860.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so a receiver calling getCurrentPlaylist
							// gets the new playlist; the status stays FRESH from loadPlaylist.
							Audio66860_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						//	No playlist was loaded; the status extra tells why.
						//	Inform the app of this result via a broadcast.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.example.zm.Audio66860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.example.zm.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ( "com.example.zm.Audio66860.PlaylistManager.action.EXPAND".equals(action) )
			{
				// With no currentPlaylist, EXPAND ends as ERROR_EXPANDING with an error broadcast
				// carrying no IDs.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist source = getCurrentPlaylist();
				if ( source != null )
				{
					String playlistID = source.getId();
					// The four extras are resource IDs of string arrays read by getStringArray
					// below; a missing extra gives 0.
					int filesIdentifier = intent.getIntExtra(	"com.example.zm.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesIdentifier = intent.getIntExtra(	"com.example.zm.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsIdentifier = intent.getIntExtra("com.example.zm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesIdentifier = intent.getIntExtra("com.example.zm.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME");
					// An empty filename turns off the later save; a null filename does not, and
					// savePlaylist then ends as ERROR_SAVING.
					boolean saveAfterExpanding = (	"".equals(filename) ? false : intent.getBooleanExtra("com.example.zm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					
					// A CANCEL that arrived before this point ends the request before any expander
					// is made.
					if ( this.cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.getId());
						return;
					}
					else if ( source != null )
					{
						Resources resources = getResources();
						if ( resources != null )
						{
							// The expander starts from the source ID and name, takes the source's
							// tracks, title, description and category, then the tracks from the
							// four resource arrays, and build returns the new playlist.
							this.expander = new PlaylistExpander(source.getId(), source.getName());
							if ( this.expander != null )
							{
								String[] files=resources.getStringArray(filesIdentifier);
								String[] titles=resources.getStringArray(titlesIdentifier);
								String[] descriptions=resources.getStringArray(descriptionsIdentifier);
								String[] trackTypes=resources.getStringArray(trackTypesIdentifier);
								expandedPlaylist = expander.withTracks(source.getTracks()).withTitle(source.getTitle()).withDescription(source.getDescription()).withCategory(source.getCategory())
										.withTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after build, so a cancel reaching the expander during the build
					// overrides any playlist it returned.
					if ( this.expander != null && this.expander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if ( expandedPlaylist != null )
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if ( expandedPlaylist != null )
						{
							//	Inform the app of the expanded playlist via a broadcast.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.example.zm.Audio66860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio66860_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.example.zm.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						
						// The save runs in this same worker call, so its SAVING, SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if ( saveAfterExpanding )
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ( "com.example.zm.Audio66860.PlaylistManager.action.SAVE".equals(action) )
			{
				// Set before savePlaylist checks its inputs, so pollers see SAVING even when those
				// checks fail.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio66860_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ( "com.example.zm.Audio66860.PlaylistManager.action.CANCEL".equals(action) )
			{
				//	Cancelling is handled in onStartCommand.
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, so a CANCEL reaches
			// the running task at once; the copy then queued through super does nothing in
			// onHandleIntent.
			if ( "com.example.zm.Audio66860.PlaylistManager.action.CANCEL".equals(action) )
			{
				this.cancelled = true;

				if ( this.storage != null )
					this.storage.state = TaskState.CANCELLED;
					
				if ( this.expander != null )
					this.expander.cancel();

				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
