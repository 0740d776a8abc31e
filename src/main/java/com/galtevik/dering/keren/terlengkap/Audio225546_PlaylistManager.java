/*
 * Runs load, expand and save requests for one playlist kept in a static field, handling one intent
 * at a time on the IntentService worker thread. LOAD reads a file through a PlaylistReader and
 * rejects it when its save time falls outside an allowed age. EXPAND rebuilds the held playlist
 * from four string-array resources with a PlaylistBuilder and can save it afterwards. SAVE writes
 * the held playlist to a file. Each step writes a PlaylistStatus to a volatile field and to
 * private shared preferences, which the static is... helpers read, and results go out as
 * broadcasts. CANCEL is acted on in onStartCommand on the main thread, so it can reach a job that
 * is already running.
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

/**
 * Background service that loads, expands and saves the shared playlist.
 * <p/>
 * Progress is stored as a status in the shared preferences and results are reported by broadcasts.
 */
public class Audio225546_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so for the rest of this
     * instance's life every later LOAD ends as CANCELLED_LOADING and every later EXPAND ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by all instances and outlives the service; LOAD and EXPAND replace
     * it, SAVE writes it out, and other classes reach it through the package-level getter and
     * setter.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread; the same field holds the reader for both loading and saving.
     */
    private volatile Playlist.PlaylistReader playlistLoader;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * In-memory copy of the last status written by setStatus; the cancel paths check it to leave a
     * save alone, and broadcasts copy it into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio225546_PlaylistManager() {
        super("Audio225546_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null on cancel, failure, a stale file or a load error; every case but the cancel
     * sets a status here.
     */
    private Playlist loadPlaylist(String filename, long maxLoadedPlaylistAgeMillisecs) {
        Playlist res;

        playlistLoader = new Playlist.PlaylistReader();

        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent reading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled()) {
                    res = null;
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    res = null;
                } else {
                    final long loadedAgeMillisecs = now - playlistLoader.savedAtMillis;

                    // A max age of zero or less turns the check off; a negative age means the save
                    // time lies after now. With the default max of 86400000 ms, a file saved
                    // 90,000,000 ms ago gives 90,000,000 > 86,400,000 and is reported STALE.
                    if ((maxLoadedPlaylistAgeMillisecs > 0) && ((loadedAgeMillisecs < 0) ||
                            (loadedAgeMillisecs > maxLoadedPlaylistAgeMillisecs))) {
                        // Loaded playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                        res = null;
                    } else {
                        // The playlist is built by read only after the age check passes; FRESH is
                        // set after read returns.
                        res = playlistLoader.read(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                res = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                res = null;
            }
        }
        else {
            res = null;
        }

        return res;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. The preference file name and key must
     * match those in setStatus, and valueOf throws IllegalArgumentException if the stored text is
     * not an enum constant's name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences =
                contextWrapper.getSharedPreferences(
                        "com.galtevik.dering.keren.terlengkap.Audio225546.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                res = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return res;
    }

    static void setLoadedPlaylist(Playlist value) {
        loadedPlaylist = value;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename is reported as ERROR_SAVING with
        // an error broadcast, and no file is touched.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader with one that wraps the playlist means the cancel paths see
            // this reader; they skip it while status is SAVING.
            playlistLoader = new Playlist.PlaylistReader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    // SAVED is written before the broadcast, so a receiver that reads the status
                    // on receipt sees the final value.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();

                    intent.setAction(
                            "com.galtevik.dering.keren.terlengkap.Audio225546.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra(
                            "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME",
                            filename);

                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling thread, so the stored status is current before
     * any broadcast sent afterwards.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        final SharedPreferences preferences =
                this.getSharedPreferences("com.galtevik.dering.keren.terlengkap.Audio225546.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, because the STATUS extra is copied from the field at send
     * time; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(
                "com.galtevik.dering.keren.terlengkap.Audio225546.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(
                "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null) {
            intent.putExtra(
                    "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (playlistId != null) {
            intent.putExtra(
                    "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any component,
     * even when no instance of the service exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A reader still loading, or saving under a status other than SAVING, is marked CANCELLED;
        // while status is SAVING the reader is left to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if ((playlistLoader.isLoading()) || (playlistLoader.isSaving())) {
                playlistLoader.cancelMode = Playlist.PlaylistReader.CancelMode.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if ((playlistExpander.isRunning()) || (playlistExpander.isPending())) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.galtevik.dering.keren.terlengkap.Audio225546.PlaylistManager.action.LOAD".equals(
                    action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME");

                // Defaults to 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
                final long maxLoadedPlaylistAgeMillisecs =
                        intent.getLongExtra(
                                "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                if ((filename != null) && (!"".equals(filename))) {
                    // A cancelled load is reported as an error rather than as a loaded playlist.
                    final Playlist playlist = loadPlaylist(filename, maxLoadedPlaylistAgeMillisecs);

                    // Because && binds tighter than ||, this means cancelled, or loader cancelled,
                    // or expander cancelled. It is checked before the result, so a playlist read
                    // in full is still dropped when a cancel arrived.
                    if (cancelled || (playlistLoader != null) && (playlistLoader.isCancelled()) ||
                            (playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();

                            broadcast.setAction(
                                    "com.galtevik.dering.keren.terlengkap.Audio225546.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static field is set before the broadcast, so receivers can fetch
                            // the playlist through getLoadedPlaylist as soon as they get it.
                            loadedPlaylist = playlist;

                            broadcast.putExtra(
                                    "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME",
                                    filename);

                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the STATUS
                        // extra then tells the reason: NOT_FOUND, STALE or ERROR_LOADING.
                        final Intent broadcast = new Intent();

                        broadcast.setAction(
                                "com.galtevik.dering.keren.terlengkap.Audio225546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra(
                                "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra(
                                "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME",
                                filename);

                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // A missing or empty filename extra is reported as an error without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if ("com.galtevik.dering.keren.terlengkap.Audio225546.PlaylistManager.action.EXPAND".equals(
                    action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a snapshot, so a setLoadedPlaylist call made during expansion does not
                // change the playlist being rebuilt.
                final Playlist oldPlaylist = loadedPlaylist;

                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;

                    // All four resource ids are required: a missing extra leaves the id at 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    final int filesResId = intent.getIntExtra(
                            "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);

                    final String filename = intent.getStringExtra(
                            "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME");

                    // "".equals(null) is false, so a null filename with the flag set still makes
                    // this true; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(
                            "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false)));

                    final Playlist playlist;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, oldPlaylist.id);

                        playlist = null;
                    }
                    else if (oldPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                    oldPlaylist.name);

                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(
                                        trackTypesResId);

                                // Only id, name and these four fields carry over from the old
                                // playlist; the new track list comes only from the four resource
                                // arrays.
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.category = oldPlaylist.category;
                                playlistExpander.version = oldPlaylist.version;
                                playlistExpander.language = oldPlaylist.language;

                                playlist = playlistExpander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel seen before building was reported above.
                    }
                    else if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            final Intent broadcast = new Intent();

                            broadcast.setAction(
                                    "com.galtevik.dering.keren.terlengkap.Audio225546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static field is replaced before the broadcast, so receivers
                            // reading it get the expanded playlist.
                            loadedPlaylist = playlist;

                            broadcast.putExtra(
                                    "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            sendBroadcast(broadcast);
                        }

                        // Saving happens after the EXPANDED broadcast, so receivers get that
                        // broadcast first and then either PLAYLIST_SAVED or an error.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Reached when no playlist has been loaded or set; the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.galtevik.dering.keren.terlengkap.Audio225546.PlaylistManager.action.SAVE".equals(
                    action)) {
                // Setting SAVING here as well means a cancel that arrives before savePlaylist runs
                // already leaves the reader alone.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent
                        .getStringExtra(
                                "com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME");

                savePlaylist(loadedPlaylist, filename);
            } else if ("com.galtevik.dering.keren.terlengkap.Audio225546.PlaylistManager.action.CANCEL".equals(
                    action)) {
                // Not needed - onStartCommand handles the cancellation request.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each startService call, even while the worker is busy with
        // an earlier intent, which is how a cancel reaches a running load, expand or save.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.galtevik.dering.keren.terlengkap.Audio225546.PlaylistManager.action.CANCEL".equals(
                    action)) {
                cancelled = true;

                if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
                    playlistLoader.cancelMode = Playlist.PlaylistReader.CancelMode.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf with no id stops the service, and onDestroy then repeats the cancel
                // checks; the CANCEL intent itself is still passed on to super and later ignored
                // by onHandleIntent.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
