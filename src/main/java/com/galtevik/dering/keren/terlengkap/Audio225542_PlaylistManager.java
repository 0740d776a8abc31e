/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other code reads and replaces through
 * the static accessors. onHandleIntent dispatches on the intent action: loading goes through
 * loadPlaylist, expanding builds a new playlist from four string-array resources plus the current
 * playlist's metadata, and saving goes through savePlaylist. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so other components can poll it through
 * readStatus and the isLoading, isSaving and isExpanding helpers. Outcomes are announced as
 * broadcasts carrying filename, status or playlist id extras. Cancel intents are acted on in
 * onStartCommand, on the main thread, and reach the running reader and builder through the
 * volatile fields.
 */
package com.galtevik.dering.keren.terlengkap;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the application's playlist on a worker thread,
 * reporting the outcome through broadcasts and a status kept in shared preferences.
 *
 * @see IntentService
 */
public class Audio225542_PlaylistManager extends IntentService
{

    /**
     * The name passed to IntentService labels the single worker thread that runs onHandleIntent
     * for every queued intent.
     */
    public Audio225542_PlaylistManager()
    {
        super("Audio225542_PlaylistManager");
    }
    
    // ********************************************************************************************
    // * STATIC VARIABLES
    // ********************************************************************************************
    
    /**
     * The playlist currently loaded into the application.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Get the playlist currently loaded into the application.
     * 
     * 
     * @return The {@linkplain Playlist} that is currently
     *         loaded into the application, or null if there is none.
     */
    static Playlist getCurrentPlaylist()
    {
        // The field is static, so it outlives each service instance and is shared with every
        // caller; it stays null until a load or expansion succeeds or a caller sets it.
        return Audio225542_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Set the playlist currently loaded into the application.
     * 
     * @param playlist The {@linkplain Playlist} to store in the
     *         application-level object field.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // A later successful load or expansion overwrites whatever is stored here.
        Audio225542_PlaylistManager.currentPlaylist = playlist;
    }
    
    // ********************************************************************************************
    // * CLASS MEMBERS
    // ********************************************************************************************
    
    private volatile Playlist.PlaylistReader reader;
    /**
     * Volatile like reader, because onStartCommand and onDestroy run on the main thread and must
     * see the builder the worker thread is using in order to cancel it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value passed to setStatus; the broadcast helpers read it for their STATUS
     * extra, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set when a cancel intent arrives and never cleared in this class, so later requests handled
     * by the same instance also see it as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Load a playlist from a file.  If the file was saved more than
     * maxAgeMillisecs milliseconds ago (or its save time lies in the future),
     * it is considered "stale" and nothing is loaded.  A maxAgeMillisecs
     * that is not positive disables this check.
     *
     * @param filename String: The filename to read from.
     * @param maxAgeMillisecs long: The maximum age of the saved file in milliseconds.
     * @return Playlist: The newly-loaded playlist, or null if the file is stale,
     *     missing or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;
        // The new reader is stored in the field before loading, so a cancel arriving mid-load
        // reaches this reader and not a stale one.
        reader = new Playlist.PlaylistReader();
        if (reader != null)
        {
            try
            {
                // The time is taken before the file is read, so the time spent loading does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                reader.load(this, filename);
                // Only a load that was neither cancelled nor failed reaches the age check; a
                // cancelled load sets no status here and leaves LOADING for onHandleIntent to
                // replace with CANCELLED_LOADING.
                if (!(reader.isCancelled() || reader.hasFailed()))
                {
                    // Example: with the default limit of 86400000 ms, a file saved 90000000 ms
                    // before now gives a deltaT over the limit and is STALE; a save time after now
                    // gives a negative deltaT and is also STALE; 3600000 ms old is FRESH and is
                    // read.
                    long deltaT = now - reader.savedAtMillis;
                    if (maxAgeMillisecs > 0 && 
                            (deltaT < 0
                          || deltaT > maxAgeMillisecs
                            )
                       )
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist contents are read only once the age check passes, so a
                        // stale file yields no playlist.
                        result = reader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!reader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for a missing file to be reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null comes back for stale, cancelled, failed and missing files alike; the caller tells
        // them apart by the status recorded here.
        return result;
    }
    
    /**
     * Read the current status of the IntentService from shared preferences.
     * 
     * @return the current status, or PlaylistStatus.UNKNOWN if no status was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        // Uses the same preference file and STATUS key that setStatus writes; mode 0 is
        // Context.MODE_PRIVATE.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager", 
                0);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    /**
     * Writes the playlist only when it is non-null and the filename is non-empty; any other input,
     * or an IOException from the write, falls through to the ERROR_SAVING status and error
     * broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null
         && filename != null
         && !"".equals(filename)
           )
        {
            // SAVING is recorded before writing, so onStartCommand and onDestroy leave the reader
            // alone and do not interrupt a save.
            setStatus(PlaylistStatus.SAVING);
            // The reader field now wraps the playlist for writing, replacing any reader from an
            // earlier load.
            reader = new Playlist.PlaylistReader(playlist);
            if (reader != null)
            {
                boolean error = false;
                try
                {
                    reader.save(this, filename);
                }
                catch (IOException e)
                {
                    error = true;
                    e.printStackTrace();
                }
                if (!error)
                {
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager" +
                                              ".broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.galtevik.dering.keren.terlengkap.PlaylistManager" +
                            ".extra.FILENAME",
                            filename);
                    sendBroadcast(broadcastIntent);
                    // Returning here keeps a successful save from also reaching the error report
                    // below.
                    return;
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // No playlist id is attached, so listeners get the ERROR_SAVING status and, when one was
        // given, the filename.
        broadcastError(filename, null);
    }
    
    /**
     * The field is updated before the preferences so broadcasts on this thread read the new value;
     * commit writes synchronously, so once this returns a readStatus call from another component
     * sees the new status.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager", 
                0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the status field, so callers set the failure status first; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager" +
                                  ".broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.galtevik.dering.keren.terlengkap.PlaylistManager" +
                ".extra.STATUS", 
                status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(
                "com.galtevik.dering.keren.terlengkap.PlaylistManager" +
                ".extra.FILENAME",
                filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(
                "com.galtevik.dering.keren.terlengkap.PlaylistManager" +
                ".extra.PLAYLIST_ID",
                playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper ctx)
    {
        // EXPANDING also counts as loading here.
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper ctx)
    {
        // EXPANDING also counts as saving, since an expansion may end in a save.
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; otherwise a reader that is still loading or saving
        // is flagged cancelled, which loadPlaylist and onHandleIntent then see.
        if (status != PlaylistStatus.SAVING)
        {
            if (   reader != null
                && (reader.isLoading() || reader.isSaving()))
            {
                reader.cancelMode = Playlist.PlaylistReader.CancelMode.CANCELLED;
            }
        }
        // The builder is cancelled whether it is running or still pending.
        if (   expander != null
            && (expander.isRunning() || expander.isPending())
           )
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    // ********************************************************************************************
    // + INTENT MESSAGES
    // ********************************************************************************************
    /**
     * Begin a full load operation.
     */
    private static final String ACTION_LOAD =
            "com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.action.LOAD";
    /**
     * Filename parameter for load, expand-and-save and save operations.
     */
    private static final String EXTRA_FILENAME =
            "com.galtevik.dering.keren.terlengkap.PlaylistManager" +
            ".extra.FILENAME";
    /**
     * Parameter for the action that starts a load operation.
     * Optional.  Default is 86400000 (milliseconds, = 1 day)
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.galtevik.dering.keren.terlengkap.PlaylistManager" +
            ".extra.MAX_AGE_MILLISECS";
    /**
     * Begin an expansion operation on the current playlist.
     */
    private static final String ACTION_EXPAND =
            "com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.action.EXPAND";
    /**
     * Parameter for the action that starts an expand-and-save operation.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.galtevik.dering.keren.terlengkap.PlaylistManager" +
            ".extra.DESCRIPTIONS_RES_ID";
    /**
     * Parameter for the action that starts an expand-and-save operation.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.galtevik.dering.keren.terlengkap.PlaylistManager" +
            ".extra.TITLES_RES_ID";
    /**
     * Parameter for the action that starts an expand-and-save operation.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.galtevik.dering.keren.terlengkap.PlaylistManager" +
            ".extra.FILES_RES_ID";
    /**
     * Parameter for the action that starts an expand-and-save operation.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.galtevik.dering.keren.terlengkap.PlaylistManager" +
            ".extra.TRACK_TYPES_RES_ID";
    /**
     * Parameter for the action that starts an expand-and-save operation.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.galtevik.dering.keren.terlengkap.PlaylistManager" +
            ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Begin a save operation, overwriting the file specified.
     */
    private static final String ACTION_SAVE =
            "com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.action.SAVE";
    /**
     * Cancel the currently executing operation, whichever it might be.
     */
    private static final String ACTION_CANCEL =
            "com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.action.CANCEL";
    
    // ********************************************************************************************
    // - INTENT MESSAGES
    // ********************************************************************************************
    
    // ********************************************************************************************
    // + LIFECYCLE METHODS 
    // ********************************************************************************************
    
   
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored and no status is written.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before the filename is checked, so an empty-filename request
                // goes LOADING then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                // default this to one day, in milliseconds
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 
                        86400000);
                Playlist playlist = null;
                // An absent or empty filename skips the load entirely and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName))
                {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a cancel wins even if a
                    // playlist was read, and the current playlist is then left unchanged.
                    if (cancelled
                     || (reader != null && reader.isCancelled())
                     || (expander != null && expander.isCancelled())
                       )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.galtevik.dering.keren.terlengkap.Audio225542." +
                                                      "PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared current playlist is replaced only here, after a load that
                            // was neither cancelled nor empty.
                            Audio225542_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.galtevik.dering.keren.terlengkap.PlaylistManager" +
                                    ".extra.FILENAME",
                                    fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // A null result without cancellation gets its own broadcast; its STATUS
                        // extra carries whatever loadPlaylist recorded, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager" +
                                                  ".broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                "com.galtevik.dering.keren.terlengkap.PlaylistManager" +
                                ".extra.STATUS", 
                                status.name());
                        broadcastIntent.putExtra(
                                "com.galtevik.dering.keren.terlengkap.PlaylistManager" +
                                ".extra.FILENAME",
                                fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expansion works on this snapshot
                // even if another caller replaces it meanwhile.
                final Playlist toExpand = Audio225542_PlaylistManager.currentPlaylist;
                String playlistId = null;
                int resources = 0;
                int titlesRes = 0;
                int typesRes = 0;
                int descsRes = 0;
                String saveToFile = null;
                boolean saveAfterExpanding = false;
                Playlist expanded = null;
                if (toExpand != null)
                {
                    playlistId = toExpand.id; // for convenience
                    // Each resource id defaults to 0 when its extra is missing.
                    resources = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveToFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                                           && !"".equals(saveToFile);
                    // A cancel already received skips building altogether; the status set here is
                    // what the check further down looks for to avoid reporting twice.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                    }
                    else if (toExpand != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // kept in a field so that a cancel request can reach it
                            expander = new Playlist.PlaylistBuilder(
                                    toExpand.id,
                                    toExpand.name);
                            if (expander != null)
                            {
                                // All four arrays are handed to addTracks together, so each id
                                // must name a string-array resource; for an id of 0 getStringArray
                                // throws Resources.NotFoundException.
                                String[] resourceNames = res.getStringArray(resources);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descs = res.getStringArray(descsRes);
                                String[] types = res.getStringArray(typesRes);
                                // The descriptive fields are copied from the original so the
                                // expanded playlist keeps them alongside the same id and name.
                                expander.author = toExpand.author;
                                expander.version = toExpand.version;
                                expander.description = toExpand.description;
                                expander.copyright = toExpand.copyright;
                                expanded = expander.addTracks(resourceNames, titles, descs, types).build();
                            }
                        }
                    }
                }
                // CANCELLED_EXPANDING here means the early cancel branch already broadcast the
                // error, so nothing more is sent.
                if (status == PlaylistStatus.CANCELLED_EXPANDING)
                {
                    // A cancel seen before building was reported above.
                }
                else if (toExpand != null && (expander != null && expander.isCancelled())
                  )
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                }
                else if (expanded != null)
                {
                    // EXPANDED is recorded and the shared playlist replaced before any save, so a
                    // failed save still leaves the expanded playlist current; the save then
                    // records and broadcasts SAVED or ERROR_SAVING itself.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.galtevik.dering.keren.terlengkap.Audio225542." +
                                                  "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio225542_PlaylistManager.currentPlaylist = expanded;
                        broadcastIntent.putExtra(
                                "com.galtevik.dering.keren.terlengkap.PlaylistManager" +
                                ".extra.PLAYLIST_ID",
                                expanded.id);
                        sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expanded, saveToFile);
                    }
                }
                else
                {
                    // Reached when there was no current playlist, getResources returned null, or
                    // build produced null; playlistId stays null when there was no current
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever the shared current playlist is; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio225542_PlaylistManager.currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while an earlier request is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // the cancel method is this far up because intent services are
        // run sequentially (there's only one worker thread)
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag is set before touching the reader and builder, so a request that has
                // not reached its cancel checks yet still sees it.
                cancelled = true;
                    // As in onDestroy, a save in progress is never interrupted; only a non-saving
                    // reader is flagged cancelled.
                    if (status != PlaylistStatus.SAVING && reader != null)
                    {
                        reader.cancelMode = Playlist.PlaylistReader.CancelMode.CANCELLED;
                    }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the reader and builder
                // cancel checks.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, so it also reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // ********************************************************************************************
    // - LIFECYCLE METHODS 
    // ********************************************************************************************

}
