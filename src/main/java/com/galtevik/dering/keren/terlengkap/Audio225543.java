/*
 * Runs a single-screen audio player: a RecyclerView lists the playlist's tracks, and a control bar
 * offers play, pause, previous and next, shuffle and repeat toggles, a seek bar and time labels.
 * onStart binds AudioService and registers three receivers, for player events, ringtone-service
 * results and playlist-manager results; onStop undoes all of it. Commands reach the player as
 * startService intents built from the action names the service returns. The playlist is either
 * built directly from resource arrays or loaded and expanded by Audio225543_PlaylistManager, whose
 * result arrives as a broadcast and is pushed into the service by syncServicePlaylist. Per-track
 * context menu actions lead to sharing, a track-info dialog filled by background tasks, cache
 * commands, or setting a sound after a chain of permission steps. Shuffle and repeat modes are
 * stored in shared preferences and copied into both the local and the service playlist.
 */
package com.galtevik.dering.keren.terlengkap;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements three listener roles: onClick serves the control-bar buttons, onItemClick serves row
 * taps from PlaylistAdapter, and onCreateTrackContextMenu builds the long-press menu whose picks
 * come back through onContextItemSelected.
 */
public class Audio225543 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * These three codes are also the menu group ids for the same actions (1, 2, 3), so
     * onContextItemSelected passes them straight on. They travel through
     * requestWriteSettingsPermission, applySoundWithPermission and
     * ActivityCompat.requestPermissions, and onRequestPermissionsResult maps them back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_WRITE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_PERMISSION_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * resumes the stored pendingRequestCode and pendingItemIndex.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism. They share a number
     * space only with other dialog ids, so equal values among the permission request codes do not
     * clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;
    /**
     * Key in the PREF_ACTIVITY_PREFIX preferences file; its value is a Playlist.ShuffleMode name
     * read back with valueOf in getShuffleMode.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Key in the same file; holds a Playlist.RepeatMode name read back with valueOf in
     * getRepeatMode.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys from here to STATE_PLAYLIST_IS_EXPANDABLE name entries in the saved-instance Bundle
     * written by onSaveInstanceState and read in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Also used as a key in the activity's own getPreferences file: saveListState writes the first
     * visible row and refreshPlaylistView scrolls back to it.
     */
    private static final String STATE_FIRST_VISIBLE_ITEM_INDEX = "listIndex";
    /**
     * saveListState stores the playlist's playbackState name and current index under these two
     * keys.
     */
    private static final String PREF_PLAYLIST_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_ACTIVITY_PREFIX = "com.galtevik.dering.keren.terlengkap.AudioActivity";
    /**
     * Group ids for context-menu items. onContextItemSelected dispatches on the group id and reads
     * the track index from the item id; onCreateTrackContextMenu adds items in groups 1, 2, 3, 4
     * and 6.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_ADD_TO_CACHE = 11;
    private static final int MENU_GROUP_DOWNLOAD_TO_CACHE = 12;
    private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_CONTINUE = 15;
    private static final int MENU_GROUP_PLAY_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;
    private static boolean defaultFlag = true;

    /**
     * One checker shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set once in onCreate and used without a null check by many handlers that call getAdapter, so
     * it must exist in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * The track-info dialog's content view, inflated in onCreateDialog; onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to tell a cleared status from a
     * missing-track notice.
     */
    private String statusText;

    /**
     * Cancelled and dropped in onStop so its result cannot redraw a stopped activity.
     */
    private CacheSyncTask syncTask;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again whenever
     * needRefreshAction is false. progressPending remembers a spinner start requested before the
     * item existed, and needRefreshAction decides whether the item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefreshAction;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once the
     * connection arrives; onStart checks both so a second bind is not issued while the first is
     * pending, and onStop unbinds if either is set.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Obtained from the binder in onServiceConnected and cleared only in onDestroy, so it may
     * still hold a reference after onServiceDisconnected; most callers test it for null before
     * use.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while the receiver is registered: onStart registers
     * only when the field is null and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The playlist shown in the list. It may be replaced by the service's instance in
     * onServiceConnected, so later changes to it can be seen by the service as well.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheStore cacheStore;
    /**
     * Feature switches for the context menu and the share action; onCreateTrackContextMenu and
     * onContextItemSelected both check them, so clearing one hides the item and also ignores a
     * stale pick.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it controls refresh on launch and on restart, and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track-info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when it is set, and it is saved so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; non-null means the wait dialog's work is in flight. It
     * is parcelled into the saved state so onCreate can tell a fetch was interrupted.
     */
    AudioItem pendingTrackInfo;
    /**
     * -1 in both fields means no sound-setting request is waiting; otherwise they carry the
     * request code and track index across the permission dialogs and system screens.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * The running metadata task, if any. The wait dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfoDialog clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri that isNewBadHtml compares against; when it equals the item's url,
     * onPrepareDialog skips the network fetch. Declared volatile so a write from any thread is
     * seen by the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * A single Toast reused by statusToast so quick repeated taps replace the text instead of
     * stacking messages.
     */
    private Toast statusToast = null;
    /**
     * onCreate clears it. When set, onServiceConnected and refreshPlaylistView start track 0 once
     * and clear it again.
     */
    private boolean autoplayPending;

    /**
     * -1 means not yet resolved; onCreate fills it once from AppInfoHelper, and the share actions
     * use it for the app-name fallback text.
     */
    int appNameRes = -1;
    private int toolbarColor;

    /**
     * Defaults until applyToolbarColor replaces them from the theme or a toolbar swatch; accent
     * tints active controls and inactive tints idle mode indicators.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Looked up lazily by several methods and nulled in onStop, so every user must handle null.
     */
    private SeekBar seekBar;

    /**
     * Whether the next blinker tick shows the current-time label; it starts false so the first
     * tick hides the label.
     */
    private boolean blinkVisible = false;
    // Toggles the current time label on each tick while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily by setTimeCurrent and nulled in nowhere else, so a
            // tick that fires before the first lookup does nothing.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipped after each tick so the label alternates hidden and shown while paused.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track-info dialog contents, filled by fillStreamTrackInfo or by the metadata callbacks,
     * saved in onSaveInstanceState and read back in onCreate. trackInfoScrollY is the dialog's
     * scroll offset, restored after layout in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Returns "audio_event": the literal "Audio" lower-cased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The four switches below each return a constant. isCacheEnabled's false is passed on as the
     * applyRepeatAndShuffle argument of setStartPlayback in onServiceConnected.
     */
    private static boolean isSeekBarEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Position and duration values are milliseconds from the service; TimeFormatter turns them
     * into labels such as "0:00".
     */
    private static String formatTime(int timeInMs) {
        return TimeFormatter.format(timeInMs);
    }

    /**
     * False when the cache service is not bound or the uri is null or empty; otherwise checks
     * whether a file exists at the path the service maps the uri to.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Reconciles the cache service's per-track records with the playlist and with the player's
     * real state, off the UI thread. The Boolean result is true when any record was changed, and
     * onPostExecute then redraws the list. The caller must set owner before execute, since the
     * background loop reads owner's fields directly.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The activity whose playlist and services are read; must be assigned before execute.
         */
        Audio225543 owner;

        /**
         * Nothing to undo on cancel: the loop polls isCancelled and stops early, and AsyncTask
         * then skips onPostExecute.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            // Despite its name this records whether any cache record changed during the pass, not
            // whether anything was downloaded.
            boolean downloaded;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both preferences are read once per pass, so a change during the loop takes
                // effect on the next sync.
                final boolean autoDelete = CachePreferences.isCacheEnabled();
                final boolean resumeQueued = CachePreferences.isQueueEnabled();

                // Are we syncing during playback?
                if (owner.audioService != null) {
                    // When the service plays a different playlist, the empty item is used as the
                    // current track, so no row of this playlist is treated as playing.
                    final boolean playlistMatches = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    final AudioItem currentTrack;
                    if (playlistMatches) {
                        currentTrack = owner.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    final int trackCount = owner.playlist.size();
                    downloaded = false;
                    // The loop checks isCancelled on every track so onStop's cancel ends the pass
                    // between tracks.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem audioItem = owner.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            final String uri = audioItem.url;
                            final boolean isCurrentUri = audioItem.matches(currentTrack);
                            if (owner.audioCacheService.contains(uri)) {
                                final CacheItem ci = owner.audioCacheService.getItem(uri);
                                // Trace: with downloaded set and isCacheEnabled() false the flag
                                // is cleared whether or not the file is present; with the
                                // preference true the flag stays only when cachedFileExists finds
                                // the file.
                                if (ci.downloaded && !(autoDelete && owner.cachedFileExists(uri))) {
                                    // Marked as downloaded but the file is missing, so clear the flag.
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    downloaded = true;
                                }

                                // State comes from the snapshot ci taken before setDownloaded, so
                                // the download-flag change above does not affect which branch runs
                                // here.
                                final CacheState state = ci.state;
                                // A queued record is re-requested only when the queue preference
                                // is on, and never for live streams or items that are not
                                // downloadable.
                                if (resumeQueued && state == CacheState.QUEUED) {
                                    // Download was queued but never started, so queue it again.
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((state == CacheState.PLAYING
                                            || state == CacheState.STREAMING)
                                        && !(playlistMatches && isCurrentUri)) {
                                    // Track is marked as playing but isn't.
                                    owner.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    downloaded = true;
                                }
                            }
                            // Runs after the stale-state check, which skipped the current track,
                            // so the current track ends with its live state. It also runs when
                            // contains() was false; a stopped current track keeps whatever status
                            // it had.
                            if (playlistMatches && isCurrentUri) {
                                // This is the current track.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                        downloaded = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                        downloaded = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    downloaded = true;
                                }
                            }
                        }
                    }
                } else {
                    // This is a normal sync.
                    final int trackCount = owner.playlist.size();
                    downloaded = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem audioItem = owner.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            final String uri = audioItem.url;
                            if (owner.audioCacheService.contains(uri)
                                    && owner.audioCacheService.getItem(uri).downloaded
                                    && !(autoDelete && owner.cachedFileExists(uri))) {
                                // Marked as downloaded but the file is missing, so clear the flag.
                                owner.audioCacheService.setDownloaded(uri, false);
                                downloaded = true;
                            }
                        }
                    }
                }
            } else {
                // With no playlist or no bound cache service nothing is touched and the result is
                // false.
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }
                downloaded = false;
            }

            // Boxed for the AsyncTask result type.
            return new Boolean(downloaded);
        }

        @Override
        protected final void onPostExecute(Boolean downloadStatusChanged) {
            if (!isCancelled()) {
                if (downloadStatusChanged) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the player's broadcasts. Every action is ignored unless the bound service plays the
     * same playlist as this screen, so events from another playlist never alter these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.galtevik.dering.keren.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateText = intent.getStringExtra("com.galtevik.dering.keren.terlengkap.extra.STATE");
                    intent.getIntExtra("com.galtevik.dering.keren.terlengkap.extra.PLAYER_TYPE", 0);
                    // valueOf requires the extra to hold an exact PlaybackState name; a missing or
                    // unknown value throws instead of falling to the default branch.
                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                        // While preparing, the pause button is shown early, any blinking stops and
                        // the position is reset to the start.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(/*playing=*/true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(/*playing=*/false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // We weren't just resetting an invalid track name, so clear status.
                                setTrackTitle("");
                            }
                            break;
                        // updateSeekBar sets the range from the new duration and restarts the
                        // once-a-second progress updates.
                        case Playing:
                            isSeekBarEnabled();
                            updateSeekBar();
                            updatePlayPauseButtons(/*playing=*/true);
                            stopBlinking();
                            break;
                        // The current-time label blinks until a later state calls stopBlinking.
                        case Paused:
                            updatePlayPauseButtons(/*playing=*/false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Redrawn after every state change so rows reflect the new play state;
                    // recyclerView is assumed to exist since onCreate set it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galtevik.dering.keren.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.galtevik.dering.keren.terlengkap.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(formatTime(position));
                    } else {
                        isDebugEnabled();
                    }
                } else if ("com.galtevik.dering.keren.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    String title = intent.getStringExtra("com.galtevik.dering.keren.terlengkap.extra.NOW_PLAYING_TEXT");
                    if (title != null && title.length() != 0) {
                        // Don't overwrite the cleared status while stopped.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);
                } else if ("com.galtevik.dering.keren.terlengkap.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.galtevik.dering.keren.terlengkap.broadcast.ERROR".equals(action)) {
                    // The message replaces the track title; a missing message leaves the title as
                    // it was.
                    final String error = intent.getStringExtra("com.galtevik.dering.keren.terlengkap.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the seek bar, and
     * reconciles which playlist the service holds before any autoplay starts.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {

                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder binder) {
                    // The binder must be a ServiceBinder whose serviceReference holds the
                    // AudioService; a different binder type fails the cast.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                    serviceBound = true;
                    updateSeekBar();
                    isDebugEnabled();
                    // Resumes the blinking label when the service was already paused before this
                    // screen bound.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    // Are we currently playing the current playlist?
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // The service holds nothing, so it gets this screen's playlist at index 0
                        // without starting playback.
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            // Not playing anything. Play the track where we left off.
                            audioService.setPlaylist(playlist);
                            audioService.trackIndex = 0;
                            audioService.setStartPlayback(isCacheEnabled());
                        } else {
                            // Same playlist: the screen adopts the service's instance and rebinds
                            // the adapter to it, so both sides share one object and one current
                            // index.
                            if (playlist.isSameAs(servicePlaylist)) {
                                // Same playlist, so keep the service's copy.
                                playlist = servicePlaylist;
                                audioService.trackIndex = 0;
                                audioService.setStartPlayback(isCacheEnabled());
                                isCacheEnabled();
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }
                        isCacheEnabled();

                        if (autoplayPending) {
                            // Note this must come after any playlist updates so the
                            // current playlist is valid, both before and after the refresh.
                            playTrackAt(0);
                            autoplayPending = false;
                        }
                    }

                    // Indicators read from preferences, so they show the saved modes whatever the
                    // service's playlist carried.
                    updateModeIndicators();
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    serviceBound = false;
                }

            };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder binder) {
                    // Same binder contract as the player connection: a ServiceBinder holding an
                    // AudioCacheService. The cache named CACHE_FILENAME is requested as soon as
                    // the service arrives.
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                    cacheBound = true;
                    audioCacheService.requestCache(CACHE_FILENAME);
                    isCacheEnabled();
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    cacheBound = false;
                    // Drops the cache store together with the bound flag.
                    cacheStore = null;
                    isCacheEnabled();
                }
            };

    /**
     * Handles results from Audio225543_PlaylistManager for load, expand, save and errors,
     * installing a new playlist into the screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stays true when the service exists and either holds no playlist or holds this same
            // playlist.
            boolean playlistsArePlaying = true;
            final String action = intent.getAction();
            if ("com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Parsed as a || (b && c). Trace: no service gives false; a service with a null
                // playlist keeps true; a service holding another playlist gives false. So when
                // true, audioService is never null below.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistsArePlaying = false;
                }
                // Modes are read from preferences before the playlist is replaced, so the saved
                // choice overrides whatever the loaded playlist carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio225543_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service sync runs before the view refresh so the adapter is bound to a
                    // playlist whose current index already matches the service's track.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is written back to PLAYLIST_FILENAME through the
                    // manager.
                    savePlaylist();
                    if (playlistsArePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    isSeekBarEnabled();
                    updateSeekBar();
                    isDebugEnabled();
                    // Checked after the new playlist is installed so isPlayingCurrentPlaylist
                    // compares against it.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the saved file, so the playlist is rebuilt from
                // resources by expansion.
                expandPlaylist();
            } else if ("com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for the loaded case. Saving is not repeated here because
                // expandPlaylist already asked the manager to save after expanding.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistsArePlaying = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio225543_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playlistsArePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    isCacheEnabled();
                }
                // Runs even when no playlist arrived, so the spinner always stops once expansion
                // reports.
                stopRefreshAnimation();
            } else if ("com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
                // the refresh spinner.
                String status = intent.getStringExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Installs the loaded playlist in the service. When the service already holds the same
     * playlist with different contents, the loaded copy is first pointed at the service's current
     * track and given the service's playback state, so a refresh does not jump playback to another
     * track.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            // We may need to update the service playlist, if it exists.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A playlist is playing in the background.
                Playlist.syncState();
                // Compares against the field playlist; the receiver callers assign the loaded
                // playlist to that field first, so both names refer to the same object here.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist is left playing untouched, and the loaded one is not
                    // handed to the service.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        // This playlist is not the same playlist so do nothing.
                        return;
                    }
                    // Point the loaded playlist at the track the service was playing,
                    // without altering the track order.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Trace: if the service index is 3 but item 3 is not what the service is
                    // playing (or the index is -1), the loaded playlist is searched for the
                    // playing item, then by its url; when both searches give -1 the loaded
                    // playlist keeps its own index.
                    if (currentIndex == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Look for the service track in the loaded playlist.
                            currentIndex = loadedPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(audioItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied in every case where the service held a playlist, even when the two were
                // equal.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service held no playlist or the same one; the service's index is
            // reset to 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * File the playlist manager loads from and saves to.
     */
    private static final String PLAYLIST_FILENAME = "Audio225543_playlist.json";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; passed as the maximum age when loading on
     * launch and on restart.
     */
    private static final long REFRESH_EXPAND_AGE_MS = 1000L * 60 * 60 * 24;
    /**
     * With this true, onCreate passes the one-day age unless track info is being shown or fetched,
     * in which case it passes 0.
     */
    private static final boolean REFRESH_ON_LAUNCH = true;
    private static final String CACHE_FILENAME = "Audio225543_cache.dat";

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio225543_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio225543_activity_title);

        // The control bar lives in a ViewStub; NO_ID as the inflated id lets the inflated layout
        // keep its own id, which the later findViewById calls and onToolbarSwatchReady rely on.
        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields; updatePlayPauseButtons repeats the lookup if these are
        // still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Fixed size tells the RecyclerView that item changes never resize the list itself, so
        // adapter updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the restored state held a pending track-info item, which forces a 0
        // maximum age below.
        boolean gettingTrackInfo = false;
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfoHelper.getNameRes(Audio225543.this);
        }
        // Restores the dialog state, status text, spinner state and expandability saved by
        // onSaveInstanceState; missing track-info strings come back as null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfo != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Autoplay is always off on creation.
        autoplayPending = false;

        // Only decides how to get the playlist when the manager is idle; otherwise its pending
        // result will arrive through PlaylistManagerReceiver.
        if (!Audio225543_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio225543_track_types, R.array.Audio225543_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // This is a playlist that should be refreshed on launch.
                loadPlaylistWithMaxAge((showingTrackInfo || gettingTrackInfo) ?
                        0 : REFRESH_ON_LAUNCH ? REFRESH_EXPAND_AGE_MS : 0);
            } else {
                // This is an ordinary playlist that just needs to be set up.
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Audio225543/playlist_705398_633959_225543";
                Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Audio225543_track_files,
                        R.array.Audio225543_track_titles,
                        R.array.Audio225543_track_descriptions,
                        R.array.Audio225543_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.className = getClass().getName();
                playlist = loadedBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Wait for the service to finish expanding.
            if (savedInstanceState == null) {
                // On a fresh launch the flags are worked out from resources; on recreation the
                // restored values are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio225543_track_types,
                        R.array.Audio225543_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio225543_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 means no swatch yet, so colours come from the toolbar theme.
        applyToolbarColor(-1);

    }

    /**
     * Builds the share text for one item. Trace: title "T", album "A", no year, artist "R" gives
     * "T (A, R)", followed by a space and the url when isUrlVisible. An item without a title uses
     * its url alone, and a null item gives an empty core. The core always goes through the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String year = audioItem.year;
                final String artist = audioItem.artist;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                if (hasAlbum || hasYear || hasArtist) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else if (hasYear) {
                        title += year;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else if (hasArtist) {
                        title += artist;
                    }
                    title += ")";
                }
                if (audioItem.isUrlVisible()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                nowPlayingText = title;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The share item is forced onto the action bar with its icon, or removed when sharing is off.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
     * the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu inputMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, inputMenu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = inputMenu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            inputMenu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = inputMenu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            inputMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, inputMenu, false);
    }

    /**
     * Share prefers the service's now-playing text when the service is prepared, skipping the
     * no_track placeholder and adding the url when visible; otherwise it uses the playlist's
     * current item, and finally the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlVisible()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to, AppInfoHelper.getAppName(
                                    this, appNameRes));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            // Stop goes through the service's stop action as an intent; with no service nothing
            // happens.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // The list position is saved before expansion so refreshPlaylistView can scroll back
            // to it; expandPlaylist also starts the spinner.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The shuffle entries report not handled, so the superclass still sees the item after
            // the mode change.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat entries change the mode only when a playlist exists; without one they fall
            // through as not handled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the modes stored in preferences, so the menu agrees
     * with the indicators each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleMenuItem = shuffleMenu.findItem(menuItemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                repeatMenuItem = repeatMenu.findItem(menuItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the track index, as set by menu.add in onCreateTrackContextMenu; -1 or
     * an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // Setting a sound needs two steps: write-settings access on API 23 and up, then
                // external-storage permission in applySoundWithPermission, which finally calls
                // setTrackAsSound.
                case MENU_GROUP_SET_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(REQUEST_WRITE_PERMISSION_FOR_RINGTONE,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_RINGTONE,
                                    trackIndex);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SET_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SET_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(REQUEST_WRITE_PERMISSION_FOR_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_ALARM,
                                    trackIndex);
                        }
                    }
                    break;
                }
                // Shares the chosen track's text, not the playing one; missing playlist or item
                // gives a toast instead.
                case MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String listeningTo = buildNowPlayingText(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo =
                                            getString(R.string.listening_to, AppInfoHelper.getAppName(this,
                                                    appNameRes));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                }
                // Only stores the item and shows the wait dialog; onPrepareDialog starts the
                // actual fetch.
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            pendingTrackInfo = audioItem;
                            showDialog(DIALOG_WAIT);
                        }
                    }
                    break;
                }
                // With the cache service bound the download is requested directly; otherwise a
                // DOWNLOAD intent with AUTOPLAY true goes to the service. Live streams and
                // non-downloadable items are skipped.
                case MENU_GROUP_ADD_TO_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                // Service is not bound to activity, so use an Intent.
                                Intent intent = new Intent(
                                        "com.galtevik.dering.keren.terlengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra(
                                        "com.galtevik.dering.keren.terlengkap.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same as adding to the cache, but the intent carries AUTOPLAY false.
                case MENU_GROUP_DOWNLOAD_TO_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                // Service is not bound to activity, so use an Intent.
                                Intent intent = new Intent(
                                        "com.galtevik.dering.keren.terlengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra(
                                        "com.galtevik.dering.keren.terlengkap.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it this does nothing.
                case MENU_GROUP_STOP_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                // Play and continue both hand the track to playTrackAt, which starts it from the
                // service's play action.
                case MENU_GROUP_PLAY: {
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_CONTINUE: {
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause is sent only when the service plays this same playlist and the track is
                // playable; the service is reset to index 0 without applying repeat or shuffle
                // first.
                case MENU_GROUP_PLAY_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isPlayable(trackIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setStartPlayback(/*applyRepeatAndShuffle=*/false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isPlayable(trackIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setStartPlayback(/*applyRepeatAndShuffle=*/false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Trace: for the playing playlist, the service seeks to 0 and the cached progress
                // for that uri resets; for another playlist only the cached progress resets, and
                // only when the cache service is bound. The list redraws in either case.
                case MENU_GROUP_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean doRefresh = false;
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isPlayable(trackIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setStartPlayback(/*applyRepeatAndShuffle=*/false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            doRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            doRefresh = true;
                        }
                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_REMOVE_FROM_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.galtevik.dering.keren.terlengkap.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups return the superclass's answer directly.
                    return super.onContextItemSelected(item);
            }
        } else {
            // Let parent handle the menu item.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Created with the activity on the UI thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * Ticks the seek bar and time label from the service position and reposts itself every 1000 ms
     * while the service is playing; the first tick after playback stops ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int timeInMs = audioService.getPosition();
                    // A position of -1 shows "0:00" as the current time.
                    if (timeInMs != -1) {
                        seekBar.setProgress(timeInMs);
                        setTimeCurrent(formatTime(timeInMs));
                    } else {
                        seekBar.setProgress(timeInMs);
                        setTimeCurrent("0:00");
                    }
                    // Keep updating while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    isDebugEnabled();
                }
            }
        }
    };

    /**
     * Routes the control-bar buttons; a null view does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and asks it to play the current index,
                // or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service when it plays this playlist; otherwise only the
                // local playlist cursor moves and the list redraws.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
        // -1 means no toolbar swatch; otherwise the control bar takes the toolbar colour. The
        // accent swatch is applied either way, and -1 there falls back to the theme.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME, giving it the maximum age in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.action.LOAD", null, this,
                Audio225543_PlaylistManager.class);
        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Starts expansion from resources. The shell playlist carrying the id and modes is put into
     * the manager's static slot before the intent is sent, so the manager can pick it up. The
     * spinner stops on an EXPANDED or ERROR_EXPANDING broadcast, or in onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio225543_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio225543/playlist_705398_633959_225543";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio225543_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio225543_track_files);
        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio225543_track_titles);
        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio225543_track_descriptions);
        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio225543_track_types);

        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Both OK and cancel clear showingTrackInfo, so a recreated activity does not show the
            // dialog again.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflator = LayoutInflater.from(this);
                trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            }
            case DIALOG_WAIT: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the wait dialog stops the fetch task with interruption and removes
                // the dialog, so the next showDialog builds a fresh one; with no task running the
                // dialog just closes.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }

                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * True when url is non-null and differs from lastBadHtml; a null argument always gives
     * false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null &&
                !url.equals(lastBadHtml));
    }

    /**
     * Runs on every showDialog. For the wait dialog it starts the fetch that fits the pending
     * item; for the info dialog it copies the stored strings into the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_WAIT:
                final AudioItem audioItem = pendingTrackInfo;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        // Metadata is fetched again only when the stream uri differs from
                        // lastBadHtml; otherwise the dialog opens with empty metadata.
                        if (isNewBadHtml(audioItem.url)) {
                            pendingTrackInfo = audioItem;
                            // The stream task's callback later calls back into this activity to
                            // show the result.
                            StreamMetadataTask task = new StreamMetadataTask(new Audio225543TrackInfoCallback(this, audioItem));
                            trackInfoTask = task;
                            task.execute(audioItem.url);
                        } else {
                            showTrackInfoDialog(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfo = audioItem;
                        MetadataCallback listener = new Audio225543MetadataCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetName = audioItem.url;
                                // Trace: folder "f" and url "a.mp3" open "f/a.mp3"; a null or
                                // empty folder opens "a.mp3". An IOException clears the pending
                                // state and posts the fallback runnable instead of a result.
                                String assetPath = playlist.folder;
                                String assetFile = assetPath != null && !"".equals(assetPath)
                                        ? assetPath + "/" + assetName : assetName;
                                task.execute(getAssets().openFd(assetFile));
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio225543TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Files that are neither live streams nor assets are read by url with
                            // the local task.
                            LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.url);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio225543TrackInfoErrorRunnable(this));
                }
                break;
            case DIALOG_TRACK_INFO:
                // Fills only while showingTrackInfo is set; each section hides its heading,
                // divider and text when its string is empty or null.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                tv.setText(trackInfoTitle);
                            } else {
                                tv.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout, when the
                                    // ScrollView has its content height and scrollTo can reach the
                                    // saved offset.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the dialog fields for a stream. The metadata is compared by reference with
     * StreamMetadata.empty(). Trace: with a stream title the dialog title is the item title, two
     * line separators, then the stream title. Artist, album and year are always blanked, and the
     * description comes from the item.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (streamMetadata.getStreamTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + streamMetadata.getStreamTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Online or offline, then current and unique listeners, peak, maximum and bitrate,
            // each on its own line.
            trackInfoShoutcast =
                    ((streamMetadata.online != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) +
                            newline +
                            getString(R.string.metadata_current_listeners, streamMetadata.currentListeners,
                                    streamMetadata.uniqueListeners) +
                            newline +
                            getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) +
                            newline +
                            getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) +
                            newline +
                            getString(R.string.metadata_bitrate, streamMetadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // The track-info satellites' steps: drop the pending item, reset the scroll, drop the task.
    void clearPendingTrackInfo() {
        pendingTrackInfo = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * Task and pending item are cleared at once, so a later cancel finds nothing to stop. The rest
     * is posted: the wait dialog is removed, the fields are filled, scroll resets, and
     * showingTrackInfo is set before showDialog because onPrepareDialog fills only when it is
     * true.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAIT);
                    fillStreamTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * The fetch is cancelled and the service reference dropped; unbinding was already done in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh here: an EXPANDED status expands again and a SAVED
        // status reloads with the one-day age.
        if (playlistExpandable) {
            AdHelper.reload();
            final PlaylistStatus status = Audio225543_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(REFRESH_EXPAND_AGE_MS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the list position and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    private int lastRotation = -1;

    /**
     * Binds to AudioService once, with bindRequested blocking a second bind until onStop resets
     * it. Registers the three receivers whose fields are null, then syncs the seek bar with
     * whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent(
                    "com.galtevik.dering.keren.terlengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.galtevik.dering.keren.terlengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.galtevik.dering.keren.terlengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galtevik.dering.keren.terlengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * sync, unbinds, unregisters the receivers, drops cached views for a fresh lookup, and stops
     * the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio225543_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind the service.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * The dialog's scroll offset is read from the live view only while it is showing; otherwise
     * the key is absent and onCreate gets 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfo);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Null or empty messages are ignored; one Toast object is reused so the new text replaces any
     * showing one.
     */
    private void statusToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to set the layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices, such as a position with no row, are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the local playlist cursor, then hands the playlist to the service and sends a play
     * intent for the index. The title view is nulled so the next updateSeekBar refreshes the
     * title. If not bound yet, the same intent is used to bind, and onServiceConnected will update
     * the seek bar.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setStartPlayback(/*applyRepeatAndShuffle=*/false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Only valid indices get a menu. Track info needs a real item; the ringtone entry appears only
     * on devices with a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(MENU_GROUP_SET_RINGTONE, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getTypeLabel(final int ringtoneType) {
        String typeLabel = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Requires mounted external storage. Live streams are refused, and so is a ringtone on a
     * device without telephony. Otherwise the item, its folder and the type go to
     * SetRingtoneService, whose result comes back to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galtevik.dering.keren.terlengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.galtevik.dering.keren.terlengkap.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.galtevik.dering.keren.terlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Recognises both the success and the error broadcast of the ringtone service without changing
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galtevik.dering.keren.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galtevik.dering.keren.terlengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Puts a progress view on the refresh item; before the menu exists it only sets
     * progressPending, which onCreateOptionsMenu checks and onSaveInstanceState keeps.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressPending = false;
        } else {
            // Start once the menu item exists.
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stops even before the time view has been looked up, so the blinker cannot go on
        // toggling the label during playback.
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Finds the seek bar if needed and rewinds both it and the time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text survives recreation and
        // can be shown later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Always looks the seek bar up again. It is enabled only while the service plays this
     * playlist; with a prepared service its range is the duration in milliseconds, and a -1
     * position or duration shows "0:00". A new change listener is set each call; a user drag seeks
     * only while this playlist is playing, but the label always follows the drag.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Are we currently playing the current playlist?
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A nulled title view, as left by playTrackAt or onStop, triggers a fresh
                    // title from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int timeInMs = audioService.getPosition();
                    if (timeInMs != -1) {
                        seekBar.setProgress(timeInMs);
                        setTimeCurrent(TimeFormatter.format(timeInMs));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    final int totalTimeInMs = audioService.getDuration();
                    if (totalTimeInMs != -1) {
                        setTimeTotal(TimeFormatter.format(totalTimeInMs));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // Keep updating while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(formatTime(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Playing counts only when the service plays this playlist; exactly one of play and pause is
     * then visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares playlists by isSameAs, not by playback state, so it stays true while the service is
     * paused or stopped on this playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access needs no runtime grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Keeps the pending code and index, then explains and, on OK, opens the system write-settings
     * screen for this package; the outcome returns to onActivityResult. The negative button or a
     * cancel forgets the pending request.
     */
    private void requestWriteSettingsPermission(int menuGroup, int trackIndex) {
        pendingRequestCode = menuGroup;
        pendingItemIndex = trackIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galtevik.dering.keren.terlengkap"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(rationale, listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is checked with canWriteSettings instead of the result code, then the stored
        // request continues with the storage-permission step.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request as pending. Without storage permission it shows the rationale first when
     * the platform asks for one, or requests the permission directly; the answer arrives in
     * onRequestPermissionsResult. With permission already granted it maps the code to a
     * RingtoneManager type, sets the sound, and clears the pending request.
     */
    private void applySoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio225543.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(rationale, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_WRITE_PERMISSION_FOR_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_PERMISSION_FOR_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Uses the stored pendingItemIndex because the permission result carries only the code;
        // unknown codes go to the superclass, and the pending request is always cleared.
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_PERMISSION_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Uses the first fully visible row; NO_POSITION, as with an empty list, becomes 0.
            // Written with commit, which writes synchronously.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_FIRST_VISIBLE_ITEM_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYLIST_STATE,
                                playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and later swaps in the new playlist, then scrolls to the
     * saved row. A pending autoplay is consumed here when a service exists: trace, stopped gives
     * playback of track 0, paused on another playlist also does, paused on this one does not.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // Set the adapter and update the current view.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this,
                                this, playlist,
                                R.layout.audio_list_row_audio225543));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(STATE_FIRST_VISIBLE_ITEM_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoplayPending && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrackAt(0);
                }
                autoplayPending = false;
            }
        }
    }

    /**
     * The preference default is SEQUENTIAL's name, so the fallbacks below apply only when no
     * preferences object is returned; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_ACTIVITY_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            final String shuffleModeStr = prefs.getString(
                    PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_ACTIVITY_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            final String repeatModeStr = prefs.getString(
                    PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the accent colour; other modes
     * reset the icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each mode picks the icon and tint; for ALL_TRACKS the later accent filter is the one in
     * effect.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators come from the stored preferences, not from the playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets the mode on the local playlist, shuffling it for SHUFFLE, then on the service's
     * playlist. The service copy is shuffled only when hasSameOrder says its order differs from
     * the local one, or when there is no local playlist. The choice is stored and optionally
     * toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newShuffleMode);
        SharedPreferences prefs = getSharedPreferences(PREF_ACTIVITY_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE,
                        newShuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            statusToast(toastText);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores the name,
     * then toasts when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIndicator(newRepeatMode);
        SharedPreferences prefs = getSharedPreferences(PREF_ACTIVITY_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE,
                        newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            statusToast(toastText);
        }
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
        // without telephony.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent, so the manager
     * saves exactly this object to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.galtevik.dering.keren.terlengkap.Audio225543.PlaylistManager.action.SAVE", null, this,
                Audio225543_PlaylistManager.class);

        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio225543_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void applyToolbarColor(int swatchColor) {
        // -1 takes the accent from the toolbar theme; when no theme resource resolves, the
        // previous accent is kept. The inactive colour starts equal to the accent and is replaced
        // by the theme's inactive colour when one resolves.
        if (swatchColor == -1) {
            final int toolbarThemeResId =
                    ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                accentColor = ThemeUtils.readColor(
                        ThemeUtils.wrapTheme(this, toolbarThemeResId));
            }
        } else {
            accentColor = swatchColor;
        }
        inactiveColor = accentColor;
        final int toolbarThemeResId =
                ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.readInactiveColor(
                    ThemeUtils.wrapTheme(this, toolbarThemeResId), accentColor);
        }
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Mode indicators are tinted inactive here; updateShuffleIndicator and
        // updateRepeatIndicator apply the accent afterwards for active modes.
        final ImageView shuffleIcon =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

}
