/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome by broadcast. It records the latest status both in a field and in private
 * shared preferences, so other components can query it through the static helpers without a
 * running service. Loading reads a saved file and keeps the playlist only if its saved time is
 * within a maximum age. Expanding builds a new playlist from the current one plus four
 * string-array resources, and may then save it; saving writes the current playlist to a named
 * file. The resulting playlist lives in a static field, and cancel requests arrive on the main
 * thread through onStartCommand, reaching the worker through volatile fields.
 */
package com.galtevik.dering.keren.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225543_PlaylistManager extends IntentService {

	/**
	 * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS always carries a
	 * PlaylistStatus name.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Result actions; each broadcast is sent with CATEGORY_DEFAULT, and receivers tell outcomes
	 * apart by action.
	 */
	public static final String BROADCAST_ERROR = "com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Request actions handled in onHandleIntent, except ACTION_CANCEL, which takes effect in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.action.CANCEL";
	/**
	 * Preferences file that holds the persisted status under the key "STATUS".
	 */
	private static final String MY_PREFS_NAME = "com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager";

	/**
	 * Static, so it outlives a service instance; a successful load or expand replaces it, and save
	 * and expand read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request; the worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in fields so that cancel requests and onDestroy, both on the main thread, can reach the
	 * reader and builder the worker is using.
	 */
	private volatile Playlist.PlaylistReader playlistIo;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio225543_PlaylistManager() {
		super("Audio225543_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the preferences are unavailable or no status was ever written;
	 * otherwise it maps the stored name back with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		// The last status is persisted in shared preferences.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(MY_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return s;
		}
		if (prefs.contains("STATUS")) {
			String temp = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(temp);
			return s;
		}
		return s;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that a later save or expand will use.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Unfinished work is stopped when the service is destroyed: the reader is cancelled only
		// while status is not SAVING, and the builder only while running or pending.
		if (status != PlaylistStatus.SAVING && playlistIo != null
				&& (playlistIo.isLoading() || playlistIo.isSaving())) {
			playlistIo.cancelMode = Playlist.PlaylistReader.CancelMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect even while
		// the worker is busy with an earlier intent; the cancel intent is still passed on and
		// reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (status != PlaylistStatus.SAVING && playlistIo != null) {
				playlistIo.cancelMode = Playlist.PlaylistReader.CancelMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileToLoad = intent.getStringExtra(EXTRA_FILENAME);
				// 60*60*24*1000 = 86,400,000 ms, which fits in an int, so the default maximum age
				// is one day.
				final long MILLISECS_PER_DAY = 60 * 60 * 24 * 1000;
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MILLISECS_PER_DAY);
				// A missing or empty filename ends at ERROR_LOADING; a null name is left out of
				// the error broadcast.
				if (fileToLoad == null || "".equals(fileToLoad)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileToLoad, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(fileToLoad, maxAge);
				// Checked after loading returns, so any of the three cancel signals reports
				// CANCELLED_LOADING and drops a playlist that may already have been read.
				int cancelledAtStage = (cancelled
						|| (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) ? 1
						: 0;
				if (cancelledAtStage == 1) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileToLoad, null);
				} else if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent enqueueingFinishedIntent = new Intent();
						enqueueingFinishedIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						enqueueingFinishedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = newPlaylist;
						enqueueingFinishedIntent.putExtra(EXTRA_FILENAME,
								fileToLoad);
						sendBroadcast(enqueueingFinishedIntent);
					}
				} else {
					// If we reach here, the playlist couldn't be loaded or
					// something is wrong.
					Intent finishedNotLoadingIntent = new Intent();
					finishedNotLoadingIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					finishedNotLoadingIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					finishedNotLoadingIntent.putExtra(EXTRA_STATUS,
							status.name());
					finishedNotLoadingIntent.putExtra(EXTRA_FILENAME,
							fileToLoad);
					sendBroadcast(finishedNotLoadingIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Without a current playlist this ends at ERROR_EXPANDING, with an error broadcast
				// carrying neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				String originalPlaylistId = null;
				int filesResourceId = 0;
				int titlesResourceId = 0;
				int descriptionsResourceId = 0;
				int trackTypesResourceId = 0;
				String saveToFile = null;
				boolean saveAfterExpanding = false;
				Playlist newPlaylist = null;
				if (source != null) {
					originalPlaylistId = source.id;
					filesResourceId = intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0);
					titlesResourceId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					saveToFile = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off; a null one still honours the flag,
					// and savePlaylist then reports ERROR_SAVING.
					if ("".equals(saveToFile)) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel seen before building reports CANCELLED_EXPANDING with the source
					// playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before building, so a cancel on the main thread
							// can stop it during addTracks or build.
							expander = new Playlist.PlaylistBuilder(
									source.id,
									source.name);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResourceId);
								String[] titles = res
										.getStringArray(titlesResourceId);
								String[] descs = res
										.getStringArray(descriptionsResourceId);
								String[] trackTypes = res
										.getStringArray(trackTypesResourceId);
								// The builder takes these four settings from the source playlist.
								expander.folder = source.folder;
								expander.suffix = source.fileSuffix;
								expander.prefix = source.filePrefix;
								expander.extension = source.extension;
								newPlaylist = expander.addTracks(files, titles,
										descs, trackTypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// A cancel seen before building was reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent expandingFinishedIntent = new Intent();
							expandingFinishedIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandingFinishedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							expandingFinishedIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							sendBroadcast(expandingFinishedIntent);
						}
						// Saving comes after the expanded broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveToFile);
						}
					} else {
						// Reached when resources or the builder were unavailable, or build
						// returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String saveToFile = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever the last load, expand or setCurrentPlaylist left in the shared
				// field.
				savePlaylist(currentPlaylist, saveToFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Reports the current status, adding the filename and playlist id only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(i);
	}

	/**
	 * Returns null unless the file loads, is not cancelled and is fresh enough. For example, with
	 * maxAge 86,400,000 a file saved 3,600,000 ms earlier gives age 3,600,000 and is read as
	 * FRESH, while one saved two days earlier is STALE. A maxAge of zero or less turns the check
	 * off, and a saved time later than now is STALE.
	 */
	private Playlist loadPlaylist(String f, long maxAge) {
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistReader();
		if (playlistIo != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistIo.load(this, f);
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
					long age = now - playlistIo.savedAtMillis;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistIo.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistIo.isCancelled()) {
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

	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so onDestroy can see it, though status SAVING keeps it from being
		// cancelled there.
		playlistIo = new Playlist.PlaylistReader(p);
		if (playlistIo == null) {
			return;
		}
		try {
			playlistIo.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent savingFinishedIntent = new Intent();
			savingFinishedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savingFinishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savingFinishedIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(savingFinishedIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException, since success returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, then persisted with commit, which writes synchronously, so a
	 * getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", s.name());
		editor.commit();
	}

}
