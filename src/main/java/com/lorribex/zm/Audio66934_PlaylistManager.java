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
 * Handles each start request one at a time on a single worker thread, except CANCEL, which
 * onStartCommand acts on at once on the main thread. Progress goes to a private preference file
 * named for this class, so other components can poll it through the static helpers.
 */
public class Audio66934_PlaylistManager extends IntentService {

	//
	// Constants
	//
	
	// Preference key for the current status of playlist loading/creating
	private final static String PLAYLIST_MANAGER_STATUS = "STATUS";

	// Preference file for playlist status
	private final static String PLAYLIST_MANAGER_PREF_FILE = "com.example.zm.Audio66934.PlaylistManager";
	
	
	// Current playlist in memory
	private static Playlist currentPlaylist;						
	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	// Flag for cancelling all loading/creating
	private volatile boolean cancelRequested;						
	// Playlist file manager
	private volatile PlaylistFile playlistFile;				
	// Playlist expander
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Constructor
	 */
	public Audio66934_PlaylistManager() {
		// This name labels the worker thread that runs onHandleIntent.
		super("Audio66934_PlaylistManager");
	}

	/**
	 * Get the current playlist object
	 */
	static Playlist getCurrentPlaylist() {
		// Static so the playlist outlives each service instance and can be read by other
		// components in the same process.
		return currentPlaylist;
	}
	
	/**
	 * Load the playlist from a file
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the read so the time spent reading does not count toward the file's
				// age.
				long nowMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled read leaves the status as the caller set it, a failed one sets
				// ERROR_LOADING, and both return null.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long ageMillis = nowMillis - playlistFile.timestamp;
					// A limit of zero or less turns the age check off, and a timestamp in the
					// future counts as stale. With the default of 86400000 ms (24 h), a file
					// written 25 h ago is 90000000 ms old and is reported STALE with no playlist.
					if ((maxAgeMillis > 0) &&
								( (ageMillis < 0) || (ageMillis > maxAgeMillis) ) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
		
	}
	
	/**
	 * Get the status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		// Default value for playlist status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
		if ( (settings != null) &&
					settings.contains(PLAYLIST_MANAGER_STATUS) ) {
			// valueOf throws IllegalArgumentException when the stored name matches no constant, so
			// renaming a PlaylistStatus constant breaks status already on disk.
			status = PlaylistStatus.valueOf( 
							settings.getString(PLAYLIST_MANAGER_STATUS, 
									PlaylistStatus.UNKNOWN.name()) );
		}
		
		return status;
		
	}

	/**
	 * Set the playlist in the application in memory
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	

	/**
	 * Save a playlist to a file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean isError = true;
		
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING. The SAVING
		// status is set here too because the EXPAND path calls this method without going through
		// the SAVE action.
		if ( (playlist != null) &&
				(filename != null) && !("".equals(filename)) ) {
			
			// Saving playlist...
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					isError = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (!isError) {
				
				// Successfully saved
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast appropriate status (playlist saved)
				Intent intent = new Intent();
				intent.setAction("com.example.zm.Audio66934.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);

				// Returning here keeps the error tail below for the failure paths only.
				return;
	
			}
			
		}
		
		// Save error
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Broadcast that the save failed
		broadcastError(filename, null);
		
	}
	
	/**
	 * Set the status
	 */
	private void setStatus(PlaylistStatus status) {
		
		// The field feeds the STATUS extra of later broadcasts, so callers must set the status
		// before calling broadcastError.
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
				// commit writes synchronously on this worker thread, so a caller of getStatus sees
				// the new value once this returns.
				editor.commit();
			}
		}
		
	}
	
	/**
	 * Broadcast the error details
	 */
	private void broadcastError(String filename, String playlistId) {
		
		// Broadcast the failure
		Intent intent = new Intent();
		intent.setAction("com.example.zm.Audio66934.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set just before this call.
		intent.putExtra("com.example.zm.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.example.zm.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);		
		
	}
	
	/**
	 * Utility to return whether the service is expanding the playlist or not. Retrieved from the preferences because
	 * this service runs as an IntentService in its own thread.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
		
	}

	/**
	 * Utility to return whether the service is loading or expanding the playlist or not. Retrieved from the preferences because
	 * this service runs as an IntentService in its own thread.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		
	}

	/**
	 * Utility to return whether the service is saving or expanding the playlist or not. Retrieved from the preferences because
	 * this service runs as an IntentService in its own thread.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override 
	public void onDestroy() {
		
		// Shut down the PlaylistFile class instance
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is not flagged as cancelled here; only a load or the expander is
			// asked to stop.
			if ( (playlistFile != null) &&
					(playlistFile.isPending() || playlistFile.isRunning()) ) {
				// Indicate to playlistFile that it should stop any potentially long running
				// calculations. 
				playlistFile.state = TaskState.CANCELLED;
			}
		}
		
		// Shut down the PlaylistExpander
		if ( (playlistExpander != null) &&
				(playlistExpander.isPending() || playlistExpander.isRunning()) ) {
			// Ask the PlaylistExpander to stop immediately
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// This method occurs in a worker thread

		int NO_RESOURCE_ID = 0;
		
		// Intents arrive one at a time, so a LOAD, EXPAND and SAVE never overlap within one
		// instance.
		if (intent != null) {
			
			String action = intent.getAction();
			if ("com.example.zm.Audio66934.PlaylistManager.action.LOAD".equals(action)) {
				
				//
				// Load the playlist from a file
				//
				
				// Loading playlist...
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME");
				// The default limit is 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra("com.example.zm.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ( (filename != null) && !("".equals(filename)) ) {
					
					// Load the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Besides the load itself, this also reacts to a cancelled expander left from
					// an earlier EXPAND on this instance.
					if (cancelRequested || ( (playlistFile != null) && playlistFile.isCancelled() ) || 
												( (playlistExpander != null) && playlistExpander.isCancelled() ) ) {
						
						// Loading/expanding cancelled...
						setStatus(PlaylistStatus.CANCELLED_LOADING);
	
						// Broadcast that the load was cancelled
						broadcastError(filename, null);
						
					} else {
						
						// If it succeeded, continue
						if (playlist != null) {
							
							if (playlist != null) {
								
								// Broadcast appropriate status (playlist loaded)
								Intent myIntent = new Intent();
								myIntent.setAction("com.example.zm.Audio66934.PlaylistManager.broadcast.PLAYLIST_LOADED");
								myIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set the current playlist...
								setCurrentPlaylist(playlist);
								
			         			// Sent after the playlist is stored, so receivers calling
			         			// getCurrentPlaylist get the loaded one.
			         			myIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME", filename);
			         			sendBroadcast(myIntent);
								
							}
							
						} else {
							
							// Broadcast appropriate status (playlist not loaded)
							Intent myIntent = new Intent();
							myIntent.setAction("com.example.zm.Audio66934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							myIntent.putExtra("com.example.zm.PlaylistManager.extra.STATUS", status.name());
							myIntent.putExtra("com.example.zm.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(myIntent);
							
						}
						
					}
					
				} else {
					
					// Load error
					setStatus(PlaylistStatus.ERROR_LOADING);
	
					// Broadcast that the load failed
					broadcastError(filename, null);
					
				}
				
			} else if ( "com.example.zm.Audio66934.PlaylistManager.action.EXPAND".equals(action) ) {
				
				//
				// Scan for files (in the application) that should be added to the playlist
				//
				// Expand the playlist by adding new files and details
				//
				
				// Expanding playlist...
				setStatus(PlaylistStatus.EXPANDING);

				// Set up the playlist expander with data passed in...
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String oldPlaylistId = playlist.getId();
					// 0 is never a valid resource id, so a missing extra makes getStringArray
					// below throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.example.zm.PlaylistManager.extra.FILES_RES_ID", NO_RESOURCE_ID);
					int titlesResId = intent.getIntExtra("com.example.zm.PlaylistManager.extra.TITLES_RES_ID", NO_RESOURCE_ID);
					int descriptionsResId = intent.getIntExtra("com.example.zm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", NO_RESOURCE_ID);
					int trackTypesResId = intent.getIntExtra("com.example.zm.PlaylistManager.extra.TRACK_TYPES_RES_ID", NO_RESOURCE_ID);
					String extraFilename = intent.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A missing FILENAME extra is null, not "", so the save flag is still honoured
					// and the later save ends in ERROR_SAVING.
					if ( !("".equals(extraFilename)) ) {
						saveAfterExpanding = intent.getBooleanExtra("com.example.zm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// NOTE: May not return successfully if cancel has been called
					Playlist newPlaylist;
					// The flag is never cleared in this class, so once CANCEL arrives every later
					// LOAD or EXPAND on this instance ends as cancelled.
					if (cancelRequested) {
							
						newPlaylist = null;
						
						// Expanding cancelled...
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		
						// Broadcast that the expand was cancelled
						broadcastError(null, playlist.getId());
						return;
							
					} else if (playlist != null) {
						
						Resources resources = getResources();
						if (resources != null) {
							
							playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getName());
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								newPlaylist = playlistExpander.
																	withTracks(playlist.getTracks()).
																	withTitle(playlist.getTitle()).
																	withDescription(playlist.getDescription()).
																	withCategory(playlist.getCategory()).
																	withTracks(files, titles, descriptions, trackTypes).
																	build();
							} else {
								newPlaylist = null;
							}
							
						} else {
							newPlaylist = null;
						} 
						
					} else {
						newPlaylist = null;						
					}

					// A cancel during the build wins over its result, so a playlist built after
					// cancel() is dropped and the current playlist stays unchanged.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						
						// Loading/expanding cancelled...
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		
						// Broadcast that the expand was cancelled
						broadcastError(null, oldPlaylistId);
						
					} else if (newPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
							
							// Broadcast appropriate status (playlist expanded)
							Intent myIntent = new Intent();
							myIntent.setAction("com.example.zm.Audio66934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set the current playlist...
							setCurrentPlaylist(newPlaylist);
							
		         			// Sent after the new playlist is stored, so receivers calling
		         			// getCurrentPlaylist get the expanded one.
		         			myIntent.putExtra("com.example.zm.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
		         			sendBroadcast(myIntent);
							
						}

						// Saving follows the EXPANDED broadcast, so receivers see EXPANDED first
						// and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, extraFilename);
						}
						
					} else {
							
						// Error expanding playlist...
						setStatus(PlaylistStatus.ERROR_EXPANDING);
		
						// Broadcast that the expand failed
						broadcastError(null, oldPlaylistId);
						
					}
					
				} else {
					
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	
					// Broadcast that the expand failed
					broadcastError(null, null);
					
				}
				
			} else if ("com.example.zm.Audio66934.PlaylistManager.action.SAVE".equals(action)) {
				
				//
				// Save the playlist to a file
				//
				
				// Storing playlist...
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is in memory; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.example.zm.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
								
			} else if ("com.example.zm.Audio66934.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do. See onStartCommand...
			}
			
		}
		
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach work already
	 * running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Note that the method seems to be called on the UI thread, so a long
		// running task should not be done here.
		
		if (intent != null) {
			String action = intent.getAction();
			if ("com.example.zm.Audio66934.PlaylistManager.action.CANCEL".equals(action)) {
				
				// Volatile so the worker thread sees it at its next check.
				cancelRequested = true;
				if (playlistFile != null) {
					// Indicate to playlistFile that it should stop any potentially long running
					// calculations. 
					playlistFile.state = TaskState.CANCELLED;
				}

				// Ask the PlaylistExpander to stop immediately
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Cancelling... stop the service
				stopSelf();
				
			}
		}
		// The CANCEL intent is still queued here and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
