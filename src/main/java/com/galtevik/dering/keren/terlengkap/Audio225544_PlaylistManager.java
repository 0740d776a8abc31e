/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * cached playlist file and checks its age. EXPAND turns the shared current playlist into a full
 * one built from string-array resources, and can save it afterwards. SAVE writes the current
 * playlist to a file. Each step is reported by broadcast, and the status is copied into
 * SharedPreferences so static helpers can read it from any component. The static currentPlaylist
 * links the steps: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it. CANCEL is
 * handled in onStartCommand on the main thread by setting flags that the running handler checks.
 */
package com.galtevik.dering.keren.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.galtevik.dering.keren.terlengkap.Playlist.PlaylistBuilder;
import com.galtevik.dering.keren.terlengkap.Playlist.PlaylistReader;
import com.galtevik.dering.keren.terlengkap.Playlist.PlaylistReader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225544_PlaylistManager
		extends IntentService
{


	// ===========================================================
	// Constants
	// ===========================================================

	public static final String MAIN = "com.galtevik.dering.keren.terlengkap.Audio225544";

	/**
	 * NAME is the prefix for every action and broadcast name, and it is also the SharedPreferences
	 * file name through PREFS.
	 */
	public static final String NAME = MAIN + ".PlaylistManager";

	public static final String ACTION_CANCEL = NAME + ".action.CANCEL";
	public static final String ACTION_LOAD = NAME + ".action.LOAD";
	public static final String ACTION_EXPAND = NAME + ".action.EXPAND";
	public static final String ACTION_SAVE = NAME + ".action.SAVE";

	public static final String BROADCAST_ERROR = NAME + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = NAME + ".broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys use their own prefix, not NAME, so senders and receivers must use these constants
	 * rather than build the keys.
	 */
	protected static final String EXTRA_PLAYLIST_ID = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_FILENAME = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS = NAME;
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Used when a LOAD intent has no max-age extra, so a cache saved 25 hours earlier comes back
	 * STALE.
	 */
	private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;


	// ===========================================================
	// Static Fields
	// ===========================================================

	private static Playlist currentPlaylist = null;


	// ===========================================================
	// Fields
	// ===========================================================

	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread writes it through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * One reader is shared by loading and saving. Cancel paths check for status SAVING so a save
	 * in progress is not interrupted.
	 */
	private volatile PlaylistReader playlistLoader;
	/**
	 * Kept in a field so a CANCEL or onDestroy can reach a builder while it is in use.
	 */
	private volatile PlaylistBuilder playlistExpander;


	// ===========================================================
	// Constructors
	// ===========================================================

	public Audio225544_PlaylistManager()
	{
		// The string names the worker thread that IntentService creates for onHandleIntent.
		super("Audio225544_PlaylistManager");
	}


	// ===========================================================
	// Getter & Setter
	// ===========================================================

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Static, so a playlist set by one service instance is still there for a later EXPAND or SAVE
	 * in the same process.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * Save the playlist passed in.
	 *
	 * @param playlist		- a playlist object
	 * @param filename 		- the name of the file to use
	 *
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, null filename or empty filename skips to the ERROR_SAVING tail below.
		// The error broadcast only carries a filename when it is non-null.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The playlist is wrapped in a reader because writing goes through
			// PlaylistReader.save.
			playlistLoader = new PlaylistReader(playlist);

			try
			{
				if (playlistLoader != null)
				{
					// The SAVED status and broadcast happen only if save returns without an
					// IOException.
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent playlistSaved = new Intent();
					playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(playlistSaved);
				}
				// Returns here so the error tail runs only on invalid arguments or an IOException.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached on invalid arguments or when writing failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Checks the cache to see if the playlist is still valid.
	 *
	 * @param fileName playlist file to load
	 * @param maxAge max age in milliseconds of playlist to be considered valid
	 * @return playlist from cache or null on error or if the playlist is too old
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		// Null is returned for not found, stale, cancelled or failed reads, and the status set
		// here tells the caller which case it was.
		Playlist playlist = null;

		playlistLoader = new PlaylistReader();

		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before reading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, fileName);

				// A cancelled read returns null and leaves the status at LOADING, so the caller's
				// cancel check decides what is broadcast; a failed one is a load error.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if (!playlistLoader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example with maxAge 86400000: a file saved 3600000 ms ago gives age 3600000
					// and is FRESH. A savedAtMillis later than now gives a negative age and is
					// STALE. A maxAge of 0 or less skips the age check.
					long age = now - playlistLoader.savedAtMillis;

					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						// read is only called after the age check passes, so a stale cache is
						// never turned into a Playlist.
						playlist = playlistLoader.read(this);

						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the last stored status, or UNKNOWN if none was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		// UNKNOWN is returned when the key was never written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = wrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_STATUS_KEY))
		{
			String statusString = preferences.getString(PREFS_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());

			// The stored string comes from status.name() in setStatus. A string that is not a
			// PlaylistStatus name would make valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	/**
	 * Update status field and SharedPreferences according to the passed in status
	 *
	 * @param status the new status value
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds this instance's broadcasts. The preference copy is for readStatus
		// callers and stays until the next setStatus, even after the service is destroyed.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS_KEY, status.name());
				// commit writes synchronously, so a readStatus right after this call sees the new
				// value.
				editor.commit();
			}
		}
	}


	/**
	 * Broadcasts an error with the current status.
	 *
	 * @param fileName file name for a file in the cache
	 * @param playlistId id of the playlist concerned, or null
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent playlistError = new Intent();
		playlistError.setAction(BROADCAST_ERROR);
		playlistError.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so every caller sets the status before calling this.
		playlistError.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null)
		{
			playlistError.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(playlistError);
	}

	/**
	 * These helpers read the stored status, not a live service, so they work from any context
	 * without binding.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	// ===========================================================
	// Lifecycle Methods
	// ===========================================================


	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Runs after the queue empties or after stopSelf, and stops work still in progress. The reader
	 * is only cancelled while loading or saving, and never when status is SAVING.
	 */
	@Override
	public void onDestroy()
	{
		// Don't cancel the loader if saving is in progress.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving()))
		{
			// Cancellation of the reader is requested through its cancelMode field, not a method
			// call.
			playlistLoader.cancelMode = CancelMode.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so isLoadingOrExpanding is true
				// for the whole handling.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Three things can cancel a load: the service flag, the reader, or an expander
					// left from an earlier EXPAND in this instance. Any one of them gives
					// CANCELLED_LOADING even if a playlist was read, and cancelled is never
					// cleared in this class.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent playlistLoaded = new Intent();
								playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is set before the broadcast, so receivers
								// that call getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								playlistLoaded.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(playlistLoaded);
							}
						}
						else
						{
							Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers get the status (NOT_FOUND, STALE or ERROR_LOADING) so they
							// can tell a missing cache from an outdated or broken one.
							playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistNotLoaded);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPAND works on currentPlaylist, so a LOAD or setCurrentPlaylist must come
				// first, or this branch ends with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist unexpanded = getCurrentPlaylist();
				final Playlist expanded;
				String playlistId = null;

				if (unexpanded != null)
				{
					playlistId = unexpanded.id;

					// A missing resource id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four extras are needed.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string is ruled out here. A null filename still sets the flag,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						expanded = null;
					}
					else if (unexpanded != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							playlistExpander =
									new PlaylistBuilder(unexpanded.id, unexpanded.name);
							if (playlistExpander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = unexpanded.description;
								playlistExpander.imageUrl = unexpanded.imageUrl;
								playlistExpander.category = unexpanded.category;
								playlistExpander.language = unexpanded.language;
								// The tracks come from the four resource arrays. The playlist
								// details above are copied from the unexpanded playlist.
								expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								expanded = null;
							}
						}
						else
						{
							expanded = null;
						}
					}
					else
					{
						expanded = null;
					}

					// The order matters: a cancel seen before building, then a cancel during
					// building, then success, then failure.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// A cancel seen before building was reported above.
					}
					else if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (expanded != null)
						{
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The unexpanded playlist is replaced before the broadcast, which
							// carries only the id.
							setCurrentPlaylist(expanded);
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(playlistExpandedIntent);
						}

						if (saveAfterExpanding)
						{
							// savePlaylist moves the status from EXPANDED to SAVING, and then to
							// SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
							// It will broadcast saved/not saved.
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
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Can't send the ID if there isn't one.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist here leads to ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
	 * while the worker is busy. The intent is still passed on to super, which queues it and
	 * reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// A save is not interrupted, but the flag is still set.
				if (status != PlaylistStatus.SAVING && playlistLoader != null)
				{
					playlistLoader.cancelMode = CancelMode.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stopSelf with no id stops the service whatever is still queued, and onDestroy
				// then runs its cancel checks again.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
