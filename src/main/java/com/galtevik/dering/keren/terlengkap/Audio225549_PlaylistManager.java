package com.galtevik.dering.keren.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>This service manages saving, loading, and
 * building playlists.
 *
 */
public class Audio225549_PlaylistManager extends IntentService {

	/*
	 * The URIs for Intent actions the user
	 * can raise to call for services.
	 */
	static final String ACTION_LOAD = "com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.action.CANCEL";

	/*
	 * Broadcast actions and Intent extra keys
	 */

	public static final String EXTRA_STATUS = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME";

	// Extras, specifically for playlist expansion
	static final String EXTRA_FILES_RES_ID = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Boolean: whether to save a playlist after expanding it.
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Maximum age of a playlist in milliseconds; 0=unlimited
	static final String EXTRA_MAX_AGE_MILLISECS = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Actions for broadcasts.
    public static final String BROADCAST_PLAYLIST_LOADED = "com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.broadcast.ERROR";

	// Shared preference file name for preferences about this class
    private static final String SHARED_PREF_FILENAME = "com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager";
    // Shared preference key holding the current status
    private static final String KEY_PREF_STATUS = "STATUS";

	/*
	 * The current playlist.  If PlaylistManager has other
	 * threads, this variable should be locked for reads/writes.
	 */
	private static Playlist currentPlaylist;

	/*
	 * Helper objects
	 */
    // This reads and writes playlist files
    private volatile Playlist.PlaylistReader storage;
    // This builds a playlist from other metadata
    private volatile Playlist.PlaylistBuilder expander;

	/*
	 * Status info about the current task,
	 * for broadcasting to Intent receivers
	 */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * <p>Default/empty constructor.  Must exist, because the
     * Android OS will instantiate a copy of this class.
     */
    public Audio225549_PlaylistManager() {
        // This name is given to the single worker thread. Requests are handled one at a time in
        // arrival order.
        super("Audio225549_PlaylistManager");
    }

    /**
     * <p>onCreate is called when a service is first 
     * initialized.
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()  {
        super.onCreate();
    }

    /**
     * <p>When Android marks a service as stopped, it calls
     * this method.
     *
     * <p>In this case, if we're performing a long-running
     * task, we'll cancel it.
     */
    @Override
    public void onDestroy() {
    	// If we're not saving a playlist
    	// and there's a reading or building work ongoing,
    	// cancel it.
    	if (status != PlaylistStatus.SAVING && storage != null
    			&& (storage.isLoading() || storage.isSaving()))
    		storage.cancelMode = Playlist.PlaylistReader.CancelMode.CANCELLED;
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	super.onDestroy();
    }

    /**
     * <p>Handles cancel requests as soon as they arrive,
     * before they reach the worker queue.
     */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// For cancel actions, this will interrupt
		// load or expand operations.
    	if (intent != null
    			&& ACTION_CANCEL.equals(intent.getAction())) {
    		// Runs on the main thread while onHandleIntent may still be working on the worker
    		// thread, which is why these fields are volatile. Nothing here sets the flag back to
    		// false, so later load and expand requests handled by this same instance also take
    		// their cancelled branch.
    		cancelled = true;
    		if (status != PlaylistStatus.SAVING && storage != null)
    			storage.cancelMode = Playlist.PlaylistReader.CancelMode.CANCELLED;
    		if (expander != null)
    			expander.cancel();
    		// Asks the service to stop, which leads to onDestroy and its own cancellation of any
    		// reader or builder still running.
    		stopSelf();
    	}
        // The cancel Intent is still passed on and queued. onHandleIntent matches no action for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /*
     * Handles load, expand and save requests
     * on the service's worker thread.
     */
    @SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		
    		final String action = intent.getAction();

    		// Load an existing playlist file.
    		if (ACTION_LOAD.equals(action)) {
    			// Stored first so that isLoading() in other components is true while the file is
    			// being read.
    			updateStatus(PlaylistStatus.LOADING);
    			Playlist newPlaylist = null;
    			String fileName = intent.getStringExtra(EXTRA_FILENAME);
    			// Defaults to one day.
    			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
    					86400000L);
    			// Use our PlaylistReader to turn
    			// a file into a playlist.
    			if (fileName == null || "".equals(fileName)) {
    				// If no filename specified, send error and do nothing.
    				updateStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
    			} else { // if filename specified
    				newPlaylist = loadPlaylist(fileName, maxAge);
        			// Cancel if we didn't finish the load
        			// but also didn't get an error.
        			// This happens if cancel button was pressed.
        			if (cancelled
        					|| (storage != null && storage.isCancelled())
        					|| (expander != null && expander.isCancelled())) {
            			// A cancellation is reported through the error broadcast, with
            			// CANCELLED_LOADING as its status.
            			updateStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(fileName, null);
        			} else if (newPlaylist != null) {
        				// Plist loaded.  Send message
        				// to update UI with new playlist.
        				if (newPlaylist != null) {
        					Intent broadcastIntent = new Intent();
        					broadcastIntent.setAction(Audio225549_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// The current playlist is replaced only on a successful, uncancelled
        					// load.
        					currentPlaylist = newPlaylist;
        					broadcastIntent.putExtra(Audio225549_PlaylistManager.EXTRA_FILENAME, fileName);
        					sendBroadcast(broadcastIntent);
        				}
        			} else {
        				// Broadcast an error.
        				// This forces the UI to detect the change
        				// so it can clear waiting indicators.
        				// This happens if the file was missing,
        				// stale or could not be read.
        				Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(Audio225549_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
        				// ERROR_LOADING. If the reader failed without throwing, it is still
        				// LOADING.
        				broadcastIntent.putExtra(Audio225549_PlaylistManager.EXTRA_STATUS, status.name());
        				broadcastIntent.putExtra(Audio225549_PlaylistManager.EXTRA_FILENAME, fileName);
        				sendBroadcast(broadcastIntent);
        			}
    			}

    		// Expand an existing playlist to contain
    		// more of the data.
    		} else if (ACTION_EXPAND.equals(action)) {
    			updateStatus(PlaylistStatus.EXPANDING);
    			Playlist tempList = null;
    			Playlist.PlaylistBuilder detailBuilder = null;
    			Resources resources = null;
    			// Works from a snapshot of the static field, so a setCurrentPlaylist call during
    			// the build does not change the source mid-way.
    			Playlist sourcePlaylist = currentPlaylist;
    			// If no playlist exists, return and do nothing.
    			if (sourcePlaylist == null) {
    				// Expansion needs an existing playlist to take its id, title and metadata
    				// from.
    				updateStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			} else {
    				// Use our PlaylistBuilder to create
    				// a new playlist with full song metadata.
    				String oldPlaylistId = sourcePlaylist.id;
    				// Each of these ids must name a string-array resource. 0 is only the value
    				// used when the extra is absent.
    				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				// Whether we want to save this list after we expand it.
    				String fileName = intent.getStringExtra(EXTRA_FILENAME);
    				boolean saveAfterExpanding = false;
    				// A null file name is not equal to "", so this can be true with no file name.
    				// savePlaylist then reports ERROR_SAVING instead of writing.
    				saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    				// If cancelled, return; no harm done.
    				if (cancelled) {
    					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, oldPlaylistId);
    				} else if (sourcePlaylist != null) {
    					// Try to expand playlist.
    					resources = getResources();
    					if (resources != null) {
    						// Create our builder.
    						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
    						if (expander != null) {
    							// Get the metadata arrays and plug them into the builder/expander.
    							String[] files = resources.getStringArray(filesResId);
    							String[] titles = resources.getStringArray(titlesResId);
    							String[] descriptions = resources.getStringArray(descriptionsResId);
    							String[] trackTypes = resources.getStringArray(trackTypesResId);
    							expander.author = sourcePlaylist.author;
    							expander.source = sourcePlaylist.source;
    							expander.description = sourcePlaylist.description;
    							expander.version = sourcePlaylist.version;
    							// The four arrays are passed in this fixed order: files, titles,
    							// descriptions, track types.
    							detailBuilder = expander.addTracks(files, titles, descriptions, trackTypes);
    							// Generate the playlist.
    							tempList = detailBuilder.build();
    						}
    					}
    				}
    				// Check for errors: cancelation, null playlist object, etc.
    				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
    					// A cancel seen before building was reported above.
    				} else if (expander != null && expander.isCancelled()) {
    					// Cancel if we did not finish the build
    					// but also no errors occurred.
    					// This happens if cancel button was pressed.
    					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, oldPlaylistId);
    				} else if (tempList != null) {
    					// Expansion succeeded.
    					updateStatus(PlaylistStatus.EXPANDED);
    					if (tempList != null) {
    						// Plist expanded.  Send message to update UI with new playlist.
    						Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction(Audio225549_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// The current playlist is replaced only when expansion produced a
    						// list. On cancel or error the old one stays.
    						currentPlaylist = tempList;
    						broadcastIntent.putExtra(Audio225549_PlaylistManager.EXTRA_PLAYLIST_ID, currentPlaylist.id);
    						sendBroadcast(broadcastIntent);
    					}
    					// If requested, save it after expanding it.
    					if (saveAfterExpanding)
    						savePlaylist(tempList, fileName);
    				} else {
    					updateStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, oldPlaylistId);
    				}
    			}

    			// Save the current playlist to a file.
    		} else if (ACTION_SAVE.equals(action)) {
    			updateStatus(PlaylistStatus.SAVING);
    			String fileName = intent.getStringExtra(EXTRA_FILENAME);
    			// currentPlaylist may be null here, which savePlaylist reports as ERROR_SAVING.
    			savePlaylist(currentPlaylist, fileName);
    		} else if (!ACTION_CANCEL.equals(action)) {
    			// Cancel actions are handled in onStartCommand;
    			// other actions are ignored.
    		}
    	}
    }
    
    /**
     * @return The current playlist; may be null.
     */
    static Playlist getCurrentPlaylist() {
    	// Static and shared across instances. It is null until a load or expand succeeds or
    	// setCurrentPlaylist is called.
    	return currentPlaylist;
    }

    /**
     * <p>Uses updateStatus() method to broadcast status, including errors.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty file name, or no playlist, fails before any storage object is created.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			// Set again because this is also reached from the expand path, where the status was
			// EXPANDED.
			updateStatus(PlaylistStatus.SAVING);
			this.storage = new Playlist.PlaylistReader(playlist);
			if (storage == null)
				return;
			// Let the storage handler write data to
			// disk.
			try {
				// Passes this service as the Context the reader uses for the file.
				this.storage.save(this, fileName);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
				// Returns so that no SAVED status or saved broadcast follows a failed write.
				return;
			}
			updateStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio225549_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Audio225549_PlaylistManager.EXTRA_FILENAME, fileName);
			sendBroadcast(broadcastIntent);
		}
    }

    /**
     * Load a playlist from a file.
     * 
     * <p>Updates status for broadcast if there are errors.
     * 
     * @param maxAge The maximum age of a playlist before it is considered stale; 0=unlimited.
     * 
     * @return Playlist from disk.
     */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist newPlaylist = null;
		// Create a new storage reader.
		storage = new Playlist.PlaylistReader();
		if (storage == null)
			return null;
		try {
			// Load whatever was saved in the file.
			long now = System.currentTimeMillis();
			storage.load(this, fileName);
			// If the parse did not fail or get cancelled,
			// convert the parsed data into a playlist.
			if (!storage.isCancelled() && !storage.hasFailed()) {
				// Check for staleness.
				long age = now - storage.savedAtMillis;
				// Staleness applies only when maxAge > 0. With the one-day default of 86400000 ms,
				// a file saved 90000000 ms ago is stale. A negative age, meaning a saved time
				// later than now, is also treated as stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					updateStatus(PlaylistStatus.STALE);
					newPlaylist = null;
				} else {
					// Initialize the playlist from storage metadata.
					newPlaylist = storage.read(this);
					updateStatus(PlaylistStatus.FRESH);
				}
			} else if (!storage.isCancelled()) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// This means the file wasn't there.
			updateStatus(PlaylistStatus.NOT_FOUND);
			newPlaylist = null;
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
			newPlaylist = null;
		}
		return newPlaylist;
	}

    /**
     * <p>Update the status, also saving it in
     * shared preferences so other components
     * or sessions can read from it.
     * 
     * @param newStatus The new status.
     */
    private void updateStatus(PlaylistStatus newStatus) {
    	// Set instance variable.
    	this.status = newStatus;
    	// Store status so that other components
        // can read it.
        SharedPreferences preferences = getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_PREF_STATUS, newStatus.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }
    
    /**
     * <p>This shared preference stores the status
     * of the playlist build/reload/save.
     * 
     * <p>Used to determine whether we are waiting
     * for a Playlist to return to us.
     * 
     * <p>Note that this isn't the same as the status
     * variable, since the latter variable is local to
     * this instance of the PlaylistManager class.
     * 
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
    	// Read from shared pref.
    	SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(KEY_PREF_STATUS)) {
        	// Only names written by updateStatus are stored under this key. A missing key yields
        	// UNKNOWN.
        	returnStatus = PlaylistStatus.valueOf(preferences.getString(KEY_PREF_STATUS,
        			PlaylistStatus.UNKNOWN.name()));
        }
    	return returnStatus;
    }
    
    /**
     * <p>Convenience method to send
     * an error broadcast carrying the current status.
     * 
     * 
     * @param fileName Optional file name; can be null.
     * @param playlistId Optional playlist ID;
     * can be null.
     */
    private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio225549_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status as it stands at the moment of the call, so the caller must call
		// updateStatus first.
		broadcastIntent.putExtra(Audio225549_PlaylistManager.EXTRA_STATUS, status.name());
		// Extras are added only when present, so receivers must allow for either one being absent.
		if (fileName != null)
			broadcastIntent.putExtra(Audio225549_PlaylistManager.EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(Audio225549_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
    }

    /*
     * Helper methods
     */
    /**
     * Compute whether we're expanding a new
     * playlist and therefore should not
     * try to access the current playlist.
     * 
     * @return Whether we're expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Compute whether we're loading a new
     * playlist and therefore should not
     * try to return it.
     * 
     * @return Whether we're loading a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as loading here, and also as saving in isSaving, because an expand can
    	// end with a save.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Compute whether we're saving a
     * playlist and therefore should not
     * try to modify it.
     * 
     * @return Whether we're saving a playlist.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// True during any SAVING step, including the save that follows an expand.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist newPlaylist) {
    	// Replaces the playlist that expand and save act on next, without touching the stored
    	// status.
    	currentPlaylist = newPlaylist;
    }
    
}
