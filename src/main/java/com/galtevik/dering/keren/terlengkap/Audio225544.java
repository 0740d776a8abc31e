/*
 * Shows an audio playlist, plays it through a bound AudioService, and lets the user set a track as
 * ringtone, notification or alarm sound, share it, download it into a cache or view its track
 * info. onCreate either builds the playlist from resource arrays or asks
 * Audio225544_PlaylistManager to load a saved one. The manager answers with broadcasts that
 * PlaylistManagerReceiver turns into the playlist field, the adapter contents and the service's
 * playlist. onStart binds the player service and registers the receivers, and onStop unbinds and
 * unregisters them, so service callbacks and broadcasts only reach a started screen. Shuffle and
 * repeat modes live in one shared preferences file and are mirrored onto both the activity's
 * playlist and the service's playlist. Setting a sound passes through a write-settings check and
 * then a storage permission request, carrying the menu group and track index across those
 * asynchronous answers in pendingRequestCode and pendingTrackIndex.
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
import android.content.res.AssetFileDescriptor;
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
 * Serves as its own click listener for the player buttons and as the adapter's track click and
 * context-menu listener, so the adapter built in refreshTrackList sends row taps to onItemClick
 * and long presses to onCreateTrackContextMenu.
 */
public class Audio225544 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only use here.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Null whenever the activity is stopped: onStart creates and registers it only when it is
     * null, and onStop unregisters it and sets it back to null, so registration never happens
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Assigned in onCreate and assumed non-null afterwards, since the receivers, click handlers
     * and playTrack call getAdapter() on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu keeps its refresh item; startRefreshAnimation and
     * stopRefreshAnimation act on it when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh animation that came before the options menu existed;
     * onCreateOptionsMenu replays it, and it is carried across recreation in the saved bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true when the
     * playlist can be expanded from its resource arrays.
     */
    private boolean needRefreshAction;

    /**
     * The activity's own playlist, null until it is built or loaded; onServiceConnected can
     * replace it with the service's instance when both describe the same playlist, after which
     * they share one object.
     */
    private Playlist playlist;

    /**
     * The four views below are looked up lazily on first use; onStop sets seekBar and titleView
     * back to null so they are found again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Placeholder tints with alpha 0xDF (223 of 255, about 87% opaque white) until
     * applyThemeColors replaces both from the theme or the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Value applied on the next blink tick before it flips, so successive ticks alternate the
     * current-time view between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; track info
     * results are posted through it so the dialog work runs on that thread.
     */
    private final Handler handler = new Handler();


    /**
     * True while the track info dialog is open; set just before showDialog and cleared by the
     * dialog's OK button or cancel; saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;


    /**
     * Polls the service once a second while it plays: each run copies the position to the seek bar
     * and time label and reposts itself through seekBar.postDelayed, so the loop ends by itself
     * once the service stops playing and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The service reference is null before the first connection and after onDestroy, so a
            // late tick does nothing.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // A position of -1 is treated as no position yet and shown as 0:00; any other
                // value is shown as the elapsed time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                // Only reschedules while playing; on pause or stop the chain simply stops, with no
                // explicit removeCallbacks.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Set from the binder in playerConnection and cleared in onDestroy; onServiceDisconnected
     * clears only serviceBound, so this reference can outlive the connection.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * Unwraps the cache service from the binder's serviceReference and immediately asks it for
     * this screen's cache file; on disconnect only the bound flag and cacheStore are cleared, and
     * cacheService keeps its last value.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder audioCacheBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) audioCacheBinder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestCache("Audio225544_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    /**
     * Flashes the current-time view while playback is paused. Each stop() is followed by forcing
     * the view visible, because the blinker can stop on a tick that left the view invisible.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Builds the sharing text. With a title it appends whichever of artist, album and year are
     * present in parentheses, separated by commas; for example title T, artist A and album B give
     * "T (A, B)", and a title with only album B gives "T (B)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String songTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                songTitle = title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of the three details exists, so
                // a bare title stays "T" with no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    songTitle += " (";

                    if (hasArtist) {
                        songTitle += artist;

                        if (hasAlbum) {
                            songTitle += ", " + album;
                        }

                        if (hasYear) {
                            songTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        songTitle += album;

                        if (hasYear) {
                            songTitle += ", " + year;
                        }
                    } else {

                        if (hasYear) {
                            songTitle += year;
                        }
                    }

                    songTitle += ")";
                }

                // When the item marks its URL as visible, the URL follows the title after a single
                // space.
                if (audioItem.isUrlVisible()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }

                    songTitle += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    songTitle = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, songTitle);
    }



    /**
     * menuGroup is a Menus group (ringtone, notification or alarm), not a RingtoneManager
     * constant. It is also used as the permission request code, so onRequestPermissionsResult
     * can map it back.
     */
    private void requestWritePermission(int menuGroup, int index) {
        // Stored before any branch, because the rationale dialog's button and
        // onRequestPermissionsResult run later and need both values; -1 in either field means
        // nothing is pending.
        pendingRequestCode = menuGroup;
        pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // True when the user denied the permission before without blocking further prompts, so
            // an explanation is shown first and the request is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode rather than menuGroup because the
                                // request runs later from the dialog callback; the value is the
                                // same menu group, so onRequestPermissionsResult can map it back.
                                ActivityCompat.requestPermissions(Audio225544.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed; the system prompt's answer arrives in
                // onRequestPermissionsResult with menuGroup as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
            }
        } else {
            // Permission already granted, so the sound is set at once and the pending pair is
            // cleared immediately afterwards.
            switch (menuGroup) {
                case Menus.MENU_GROUP_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case Menus.MENU_GROUP_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case Menus.MENU_GROUP_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit
     * along; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers
     * pass 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, or 0 when onCreate restores a track info
     * request.
     */
    private void loadPlaylistWithMaxAge(long ageInMilliseconds) {
        Intent intent = new Intent("com.galtevik.dering.keren.terlengkap.Audio225544.PlaylistManager.action.LOAD", null, this, Audio225544_PlaylistManager.class);
        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME", "Audio225544_playlist.json");
        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        startService(intent);
    }

    /**
     * The contents of the track info dialog are kept on the activity rather than in the view, so
     * onPrepareDialog can fill a reused dialog and onSaveInstanceState can carry them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO; null until that dialog is first created.
     */
    private View trackInfoView;

    // Async task to get track info
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write on one thread is seen by the other; saved and restored under
     * LAST_BAD_7_HTML.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null URL that differs from lastBadHtml; onPrepareDialog fetches
     * live-stream metadata only in that case and otherwise shows the track info with empty
     * metadata.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    // The track-info satellites' steps: drop the pending item, reset the scroll, drop the task.
    static void clearPendingTrackInfo(Audio225544 activity) {
        activity.pendingTrackItem = null;
    }

    /**
     * Zero puts the description back at its top the next time onPrepareDialog posts its scrollTo.
     */
    static void resetTrackInfoScroll(Audio225544 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio225544 activity) {
        activity.trackInfoTask = null;
    }

    /**
     * Shows track info
     *
     * @param audioItem The audio item
     * @param metadata  Track info that will be shown
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Cleared first, so a later progress-dialog cancel finds no task to cancel and
        // onSaveInstanceState no longer saves a pending item.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Posted through the handler so the dialog calls run on the activity's looper thread
            // even when this method is reached from a task callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, not dismiss, so the progress dialog instance is discarded and
                    // onCreateDialog builds a fresh one next time.
                    removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);

                    String newline = System.getProperty("line.separator");

                    // Compared by reference against the shared empty instance; in either case only
                    // the item title is shown and the stream statistics section is left blank.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The stream title follows the item title after two line breaks, so title
                        // R with stream title N shows as R, a blank line, then N.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        String onlineStatus;
                        if (metadata.online != 0) {
                            onlineStatus = getString(R.string.metadata_status_online);
                        } else {
                            onlineStatus = getString(R.string.metadata_status_offline);
                        }

                        // Five lines joined with the platform line separator: online status,
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = onlineStatus + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The flag must be true before showDialog, because onPrepareDialog only fills
                    // the view while showingTrackInfo is set.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialogs.DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Reads the stored mode name from the shared "AudioActivity" preferences, defaulting to
     * SEQUENTIAL. valueOf throws IllegalArgumentException for a name that is no ShuffleMode
     * constant. The fallback chain below runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.galtevik.dering.keren.terlengkap.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Applies a shuffle mode to both playlists, updates the indicator, persists the choice and
     * shows the message as a toast; menu callers pass null to get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;


            // Switching to SHUFFLE reorders the activity's playlist; switching to SEQUENTIAL only
            // changes the mode field and keeps the current order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when its order differs from the
                // activity's. When both fields hold the same object, which onServiceConnected can
                // arrange, the shuffle above already reordered it, and shuffling again would be a
                // second reorder.
                boolean differentPlaylist = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (differentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.galtevik.dering.keren.terlengkap.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so a following getShuffleMode call already reads
                // the new value.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only retints the icon and keeps whichever drawable is set; the other cases also
     * reset the drawable to the shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, told
     * apart by the inactive or active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as getShuffleMode but for the "REPEAT_MODE" key with OFF as default; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.galtevik.dering.keren.terlengkap.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Repeat mode is pushed to the service directly and set on the activity's playlist; unlike
     * shuffle, nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.galtevik.dering.keren.terlengkap.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reacts to player service broadcasts, but only while the service is playing this screen's
     * playlist, so playback of another playlist never changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.galtevik.dering.keren.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateName = intent.getStringExtra("com.galtevik.dering.keren.terlengkap.extra.STATE");

                    intent.getIntExtra("com.galtevik.dering.keren.terlengkap.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be present and name a PlaybackState constant; a missing
                    // extra makes valueOf throw NullPointerException and an unknown name
                    // IllegalArgumentException.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
                    switch (playerState) {
                        // While preparing, the pause button is shown at once and progress is reset
                        // to zero before any position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (progressBlinker != null) {
                                progressBlinker.stop();
                                if (currentTimeView != null) {
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            // Looked up again because onStop sets seekBar to null and a broadcast
                            // can arrive before updateSeekBar runs.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (progressBlinker != null) {
                                progressBlinker.stop();
                                if (currentTimeView != null) {
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // The status line is blanked on stop unless it already shows the
                            // no-track text, so that message is kept.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;

                        case Playing:
                            // updateSeekBar also restarts the once-a-second progressUpdater loop
                            // for the new playing state.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (progressBlinker != null) {
                                progressBlinker.stop();
                                if (currentTimeView != null) {
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null) {
                                // Pausing starts the blink; every other state stops it and forces
                                // the time view visible.
                                progressBlinker.start();
                            }
                            break;

                        default:
                            break;

                    }

                    // Every state change redraws all rows, because row contents depend on the
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galtevik.dering.keren.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as the seek bar's max, which
                        // updateSeekBar sets from the service duration.
                        int seekPosition = intent.getIntExtra("com.galtevik.dering.keren.terlengkap.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.galtevik.dering.keren.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.galtevik.dering.keren.terlengkap.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string; a non-empty text is blanked while
                    // the service is stopped and the line is not already showing no-track. For
                    // example, a stopped service sending a title leaves the line empty.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setStatusText(nowPlayingText);
                } else if (!"com.galtevik.dering.keren.terlengkap.broadcast.TRACK_CHANGED".equals(action)
                        && "com.galtevik.dering.keren.terlengkap.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.galtevik.dering.keren.terlengkap.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }


    /**
     * Registered in onStart and unregistered in onStop like the other receivers; null while
     * stopped.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galtevik.dering.keren.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galtevik.dering.keren.terlengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Turns the playlist manager's broadcasts into playlist updates: loaded or expanded playlists
     * replace the field, a failed load triggers expansion, and an expansion error ends the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galtevik.dering.keren.terlengkap.Audio225544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist: true when the service is idle or was already playing this
                // screen's playlist.
                boolean playServiceTrack = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // The modes come from preferences and overwrite those stored in the loaded
                // playlist, so the user's last choice wins over the saved file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio225544_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Adopts the service's current index and playback state before the adapter is
                    // refreshed, so the list shows the playing track.
                    syncPlaylistState(playlist);
                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the freshly loaded playlist back through the manager, which answers
                    // with PLAYLIST_SAVED.
                    savePlaylist();

                    // The new playlist is handed to the service only when playServiceTrack holds,
                    // so playback of another playlist is left alone.
                    if (playServiceTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    boolean playlistIsPlaying = isPlayingPlaylist();
                    // A paused service playing this playlist resumes the time blink that the
                    // reload would otherwise leave off.
                    if ((audioService != null) && playlistIsPlaying && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            } else if ("com.galtevik.dering.keren.terlengkap.Audio225544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is built again from the resource arrays;
                // the answer arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.galtevik.dering.keren.terlengkap.Audio225544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, since expandPlaylist already
                // asked the manager to save after expanding.
                boolean playServiceTrack = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio225544_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playServiceTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.galtevik.dering.keren.terlengkap.Audio225544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galtevik.dering.keren.terlengkap.Audio225544.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is set, because bindService registers the connection
     * before the callback runs.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * On connection the seek bar and blink are synced with the service first, then the two
     * playlists are reconciled, then any pending autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An idle service with no tracks gets this screen's playlist without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setStartPlayback(false);
                } else if (playlist.isSameAs(servicePlaylist)) {

                    playlist = servicePlaylist;

                    audioService.trackIndex = 0;

                    audioService.setStartPlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoplayPending starts playback once the service becomes available. It is set
                // false in onCreate, and only this method and refreshTrackList clear it.
                if (autoplayPending) {
                    playTrack(0);
                    autoplayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };


    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = null;

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = null;

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the rows redraw, with a toast when
                // there is no playlist.
                if (isPlayingPlaylist()) {
                    Intent intent = null;
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = null;
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new
                // state with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step
                // per tap.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist; most UI updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reconciles cache entries with the playlist on a background thread and reports whether
     * anything changed. The activity field must be assigned before execute, since doInBackground
     * dereferences it at once.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio225544 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemInfoChanged = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // When the cache preference is off, downloadedFileExists below is false for every
                // item, so every entry marked downloaded is reset to not downloaded.
                boolean deleteEnabled = CachePreferences.isCacheEnabled();
                boolean resumeEnabled = CachePreferences.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean serviceIsPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The empty item is used when the service plays another playlist;
                    // itemIsCurrent only matters together with serviceIsPlayingPlaylist, so in
                    // that case no track counts as current.
                    AudioItem currentItem = serviceIsPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();

                    // isCancelled is checked on every iteration, so the cancel(true) in onStop
                    // ends the scan early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String sourceUrl = audioItem.url;
                        boolean itemIsCurrent = audioItem.matches(currentItem);

                        CacheItem cacheItem;
                        boolean cacheContainsSourceUrl = activity.cacheService.contains(sourceUrl);
                        if (cacheContainsSourceUrl) {
                            cacheItem = activity.cacheService.getItem(sourceUrl);
                            // A downloaded entry is reset when its file is no longer at the cache
                            // path, keeping the row's download mark in line with storage.
                            if (cacheItem.downloaded) {
                                boolean downloadedFileExists = deleteEnabled && ((activity.cacheService != null) && (sourceUrl != null) && (sourceUrl.length() > 0) && new File(activity.cacheService.getPath(sourceUrl)).exists());

                                // Synchronize the download information
                                if (!downloadedFileExists) {
                                    activity.cacheService.setDownloaded(sourceUrl, false);
                                    itemInfoChanged = true;
                                }
                            }

                            CacheState cacheState = cacheItem.state;
                            // With queueing enabled, entries left QUEUED are sent to download
                            // again, but only for downloadable items that are not live streams.
                            if (resumeEnabled && (cacheState == CacheState.QUEUED)) {
                                // Live streams are never downloaded
                                if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                    activity.cacheService.download(audioItem.url, false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
                                // Tracks that aren't the one the service is on are marked as stopped
                                boolean markPlayingOrStreamingTracksAsStopped = !serviceIsPlayingPlaylist || !itemIsCurrent;
                                if (markPlayingOrStreamingTracksAsStopped) {
                                    activity.cacheService.setStatus(sourceUrl, CacheState.STOPPED);
                                    itemInfoChanged = true;
                                }
                            }
                        }

                        // The current track's entry takes its status from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused, and it is left unchanged
                        // when stopped.
                        if (serviceIsPlayingPlaylist && itemIsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(sourceUrl, CacheState.STREAMING);
                                    itemInfoChanged = true;
                                } else {
                                    activity.cacheService.setStatus(sourceUrl, CacheState.PLAYING);
                                    itemInfoChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(sourceUrl, CacheState.PAUSED);
                                itemInfoChanged = true;
                            }
                        }
                    }
                } else {
                    // No audio service, so only synchronize the download information
                    int playlistSize = activity.playlist.size();
                    // Without the player service only the downloaded flags are checked, using the
                    // same rule as above.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String sourceUrl = audioItem.url;
                        if (activity.cacheService.contains(sourceUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(sourceUrl);
                            if (cacheItem.downloaded) {
                                boolean downloadedFileExists = deleteEnabled && ((activity.cacheService != null) && (sourceUrl != null) && (sourceUrl.length() > 0) && new File(activity.cacheService.getPath(sourceUrl)).exists());
                                if (!downloadedFileExists) {
                                    activity.cacheService.setDownloaded(sourceUrl, false);
                                    itemInfoChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(itemInfoChanged);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean itemInfoChanged = (Boolean) result;
            // Redraws the list only when the scan changed something and was not cancelled.
            if (!isCancelled() && itemInfoChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore cacheStore;


    /**
     * Reuses one Toast instance, so each message replaces the text of the same toast instead of
     * creating another; empty or null messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The last text put in the status line, kept even when the view is absent; it is saved across
     * recreation and compared with the no-track string by the receiver.
     */
    private String statusText;

    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }


        if (titleView != null) {
            titleView.setText(statusText);

        }
    }

    private int toolbarColor;
    /**
     * -1 until onCreate resolves the app name resource; used for the fallback sharing text.
     */
    int appNameRes = -1;

    /**
     * Recomputes both tints and applies them to the controls. -1 means no accent was given, so the
     * active color is read from the toolbar theme when one is set; otherwise the given swatch is
     * used. The inactive color starts as the active one and is then derived from the toolbar
     * theme.
     */
    private void applyThemeColors(int newAccentColor) {
        if (newAccentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeContext = ThemeUtils.wrapTheme(this, toolbarTheme);

                activeColor = ThemeUtils.readColor(themeContext);
            }
        } else {
            activeColor = newAccentColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeContext = ThemeUtils.wrapTheme(this, toolbarTheme);
            inactiveColor = ThemeUtils.readInactiveColor(themeContext, activeColor);
        }

        // Play, pause, previous, next and both time labels take the active tint; the shuffle and
        // repeat indicators start inactive until updateShuffleIndicator and updateRepeatIndicator
        // apply their mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlaying = (TextView) findViewById(R.id.track_title);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for the ringtone type only, that the device has
     * telephony; each failure ends in a toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem refreshAudioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    refreshAudioItem = playlist.getItem(trackIndex);
                }

                if (refreshAudioItem != null) {
                    if (refreshAudioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galtevik.dering.keren.terlengkap.SetRingtoneService.AUDIO_ITEM", refreshAudioItem);
                        intent.putExtra("com.galtevik.dering.keren.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galtevik.dering.keren.terlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }


    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist's current index first, then confirms through the adapter that an item
     * exists at that index before handing the playlist to the service with a play action for that
     * index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Makes sure the item exists at index, before playing it.
        AudioItem itemToPlay = (adapter != null) ? adapter.getItem(index) : null;

        if (itemToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;

            audioService.setStartPlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.TRACK_INDEX", index);


            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar look it up and rewrite
            // the now-playing text.
            titleView = null;

            // When not bound yet, the same play intent is used to bind, so onServiceConnected
            // syncs the controls; otherwise the seek bar is updated at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }


    /**
     * This listener is called when a playlist item is selected
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as the -1 a recycler view reports for a row with no position, are
        // ignored.
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);


        // Depending on the status and source of the track, setup the context menu sections
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(Menus.MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Determine whether the ringtone menu item should be added
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(Menus.MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        // Determine whether the notification menu item should be added
        if (notificationMenuEnabled) {
            menu.add(Menus.MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        // Determine whether the alarm menu item should be added
        if (alarmMenuEnabled) {
            menu.add(Menus.MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        // Determine whether the sharing menu item should be added
        if (shareMenuEnabled) {
            menu.add(Menus.MENU_GROUP_SHARE_AUDIO, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * All four start true; onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;



    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE, a device with
     * no phone radio, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }


    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio225544_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the class names of the parent activities.
     *
     * @return The parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Check to see if the parent activity is reachable.
     *
     * @return True if the parent activity is reachable, otherwise false.
     */
    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Check whether this is a detail activity (below the top level in the screen hierarchy) or a top level activity.
     *
     * @return True if this is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        // Check the appropriate submenu item.
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action; an item id of -1 is
        // left to the superclass.
        boolean handled = true;

        int itemId = item.getItemId();
        if (itemId != -1) {
            int index = itemId;

            switch (item.getGroupId()) {
                case Menus.MENU_GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs two permissions in turn: the system write-settings
                        // grant first, then storage. Without the first, the settings screen is
                        // requested and onActivityResult later continues with
                        // requestWritePermission.
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestWritePermission(Menus.MENU_GROUP_RINGTONE, index);
                        } else {

                            requestWriteSettingsPermission(Menus.MENU_GROUP_RINGTONE, index);
                        }
                    }
                    break;
                }

                case Menus.MENU_GROUP_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestWritePermission(Menus.MENU_GROUP_NOTIFICATION, index);
                        } else {

                            requestWriteSettingsPermission(Menus.MENU_GROUP_NOTIFICATION, index);
                        }
                    }
                    break;
                }

                case Menus.MENU_GROUP_ALARM: {
                    if (alarmMenuEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestWritePermission(Menus.MENU_GROUP_ALARM, index);
                        } else {

                            requestWriteSettingsPermission(Menus.MENU_GROUP_ALARM, index);
                        }
                    }
                    break;
                }

                case Menus.MENU_GROUP_SHARE_AUDIO: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            String nowPlaying;
                            if (audioItem != null) {
                                // Builds the text from the long-pressed item; the app-name
                                // fallback is used only when that text is empty.
                                nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    String listeningTo = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameRes));
                                    nowPlaying = listeningTo;
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case Menus.MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // The pending item drives onPrepareDialog, which starts the info task
                            // for it when the progress dialog is shown.
                            pendingTrackItem = audioItem;
                            showDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Play and resume both start the chosen track through playTrack.
                case Menus.CONTEXT_MENU_GROUP_PLAY:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case Menus.CONTEXT_MENU_GROUP_RESUME:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case Menus.CONTEXT_MENU_GROUP_PAUSE: {
                    if (audioService != null) {
                        boolean isCurrent = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only when the service holds this playlist and the
                        // chosen index is playable.
                        if (isCurrent && playlist.isPlayable(index)) {
                            audioService.trackIndex = 0;
                            audioService.setStartPlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case Menus.CONTEXT_MENU_GROUP_STOP: {
                    if (audioService != null) {
                        boolean isCurrent = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrent && playlist.isPlayable(index)) {
                            audioService.trackIndex = 0;
                            audioService.setStartPlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            // Start the audio service
                            startService(intent);
                        }
                    }
                    break;
                }

                case Menus.CONTEXT_MENU_CLEAR_PROGRESS: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh = false;

                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        // For the service's own playlist the player also seeks to 0; in both
                        // branches the cached progress for the track's URI is set to 0 when the
                        // cache service is bound, and rows redraw only if something changed.
                        if (isCurrent && playlist.isPlayable(index)) {
                            audioService.trackIndex = 0;
                            audioService.setStartPlayback(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);

                                refresh = true;
                            }
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Downloads through the bound cache service when available, otherwise by starting
                // AudioCacheService with a DOWNLOAD intent; the AUTOPLAY extra, true here and
                // false for the plain download below, matches the third argument of download.
                case Menus.CONTEXT_MENU_DOWNLOAD_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            // Live streams can't be downloaded
                            if (!audioItem.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.galtevik.dering.keren.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }

                case Menus.CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            // Live streams can't be downloaded
                            if (!audioItem.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.galtevik.dering.keren.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; with no binding the choice does
                // nothing.
                case Menus.CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                }

                // Deleting goes through the bound service or, without one, through a DELETE intent
                // to AudioCacheService.
                case Menus.CONTEXT_MENU_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.galtevik.dering.keren.terlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }


    /**
     * Publishes an empty playlist, carrying the same key and the current modes, as the manager's
     * current playlist, then sends EXPAND with the four resource array ids. The manager fills it,
     * saves it because of SAVE_AFTER_EXPANDING, and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galtevik.dering.keren.terlengkap.Audio225544.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio225544_PlaylistManager.class);

        String playlistKey = "Audio225544/playlist_705398_633959_225544";

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = playlistKey;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = this.getClass().getName();

        Audio225544_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225544_track_files);
        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225544_track_titles);
        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225544_track_descriptions);
        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225544_track_types);
        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME", "Audio225544_playlist.json");
        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner now, or marks it for onCreateOptionsMenu when the menu does not exist
        // yet.
        startRefreshAnimation();
    }

    /**
     * Clears both the visible spinner and any deferred request for one.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Below Android 6.0 there is no runtime write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite() was added in Android 23 (6.0).
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's playback state and current track, in this activity's own preferences, separate
     * from the mode file; refreshTrackList reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (listIndex != -1) ? listIndex : 0;

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise points the existing one at the current
     * playlist, then scrolls to the saved row.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, /* activity */
                    this, /* clickListener */
                    this, /* contextMenuListener */
                    playlist, R.layout.audio_list_row_audio225544));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending autoplay starts track 0 only when the service is stopped, or paused on
            // another playlist, so playback that is already running is not interrupted; the flag
            // is cleared either way.
            if (autoplayPending && (playlist != null) && (audioService != null)) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                boolean playNewPlaylist = audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying);
                if (playNewPlaylist) {
                    playTrack(0);
                }


                autoplayPending = false;
            }
        }
    }


    /**
     * Stores the pending pair, then offers the system write-settings screen for this package; the
     * return is handled in onActivityResult under REQUEST_CODE_WRITE_SETTINGS. Cancel, back or any
     * other button clears the pair.
     */
    private void requestWriteSettingsPermission(int selectedMenuGroup, int index) {
        pendingRequestCode = selectedMenuGroup;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galtevik.dering.keren.terlengkap"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    private Toast toast = null;

    /**
     * Re-finds the seek bar on each call and enables it only while the service plays this
     * playlist. With a prepared player it sets max to the duration, shows position and total time,
     * and restarts progressUpdater while playing; an unprepared player shows progress 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (!audioService.isPrepared()) {
                    seekBar.setProgress(0);
                } else {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // A null title view, as left by playTrack or onStop, means the now-playing
                    // text still has to be written.
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00, matching the treatment of a -1 position.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only changes made by the user seek the player, so the progress updates
                        // the code sets itself never feed back into seekTo; seeking also needs the
                        // service on this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The pause button replaces play only when the service is playing and it is this playlist; for
     * example a playing service on another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (shouldPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (shouldPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The manager reads the playlist from its static current slot, so it is published before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galtevik.dering.keren.terlengkap.Audio225544.PlaylistManager.action.SAVE", null, this, Audio225544_PlaylistManager.class);
        intent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME", "Audio225544_playlist.json");

        Audio225544_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Copies the service's playback position and state onto the target playlist, then hands the
     * target to the service. Without a service or a target nothing happens, and when the service
     * holds an unrelated playlist the method returns before the hand-over.
     */
    private void syncPlaylistState(Playlist targetPlaylist) {
        if ((audioService == null) || (targetPlaylist == null)) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.syncState();

            if (!servicePlaylist.isEqualTo(playlist)) {
                boolean applySynchronizedState = servicePlaylist.isSameAs(targetPlaylist);
                if (!applySynchronizedState) {
                    return;
                }

                // The service playlist's own index is kept only if its item is still the service's
                // current item; otherwise the current item is searched in the target, first as an
                // item and then by URL. For example, an index pointing at a track other than the
                // one playing leads to indexOf on the target, and a hit at 5 makes 5 the new
                // index.
                int newIndex = servicePlaylist.getCurrentIndex();
                boolean samePlayingTrack = (newIndex != -1) && AudioItem.isSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem());
                if (!samePlayingTrack) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    newIndex = (currentItem != null) ? targetPlaylist.indexOf(currentItem) : -1;
                    if (newIndex == -1 && currentItem != null) {
                        newIndex = targetPlaylist.indexOf(currentItem.url);
                    }
                }

                // An index of -1 or out of range leaves the target's current index unchanged.
                if (targetPlaylist.isValidIndex(newIndex)) {
                    targetPlaylist.setCurrentIndex(newIndex);
                }
            }

            targetPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(targetPlaylist);
        audioService.trackIndex = 0;
    }

    /**
     * The display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reload();

            PlaylistStatus status = Audio225544_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(1000L * 60 * 60 * 24);
            }
        }
    }

    private boolean playlistExpandable;

    /**
     * Called when the activity is becoming visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind already waiting for its callback is not repeated.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            Intent intent = new Intent("com.galtevik.dering.keren.terlengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters and clears
        // it, which keeps registration balanced.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galtevik.dering.keren.terlengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }


        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galtevik.dering.keren.terlengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galtevik.dering.keren.terlengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galtevik.dering.keren.terlengkap.Audio225544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.Audio225544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.Audio225544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.Audio225544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.Audio225544.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }


        // Brings the controls in line with whatever service state is already known before any
        // broadcast arrives.
        updateSeekBar();
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio225544_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds whenever a bind was started, even if the connection callback has not arrived,
        // then clears both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next use looks them up again.
        titleView = null;
        seekBar = null;


        stopRefreshAnimation();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio225544_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Set the layout for the view stub
            viewStub.setLayoutResource(R.layout.music_controls);

            // Assign an id to the inflated layout
            viewStub.setInflatedId(ViewStub.NO_ID);

            // Inflate the layout for the view stub
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so the recycler view can skip a full
        // layout pass on item changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfoHelper.getNameRes(this);
        }

        boolean trackInfoRequested = false;

        // Restores the track info dialog contents, the status line and the menu flags; a pending
        // item or an open dialog marks the track info as requested.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoRequested = (pendingTrackItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoplayPending = false;
        // When the manager is already loading or expanding, no new request is started; the running
        // one will broadcast its result to this screen.
        boolean isLoadingOrExpanding = Audio225544_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            // Determine whether the playlist is expandable
            playlistExpandable = Playlist.isExpandable(Audio225544.this, R.array.Audio225544_track_types, R.array.Audio225544_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The playlist type is expandable, so try to load a saved playlist
                long maxPlaylistAgeMilliseconds = (!showingTrackInfo && !trackInfoRequested) ? 1000L * 60 * 60 * 24 : 0L;
                loadPlaylistWithMaxAge(maxPlaylistAgeMilliseconds);
            } else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays under the same key expandPlaylist uses, and shown at once.
                String playlistKey = "Audio225544/playlist_705398_633959_225544";
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = playlistKey;
                Playlist.PlaylistBuilder playlistBuilderWithTracks = playlistBuilder.fromResources(Audio225544.this, /* context */
                R.array.Audio225544_track_files, R.array.Audio225544_track_titles, R.array.Audio225544_track_descriptions, R.array.Audio225544_track_types);
                playlistBuilderWithTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilderWithTracks.shuffleMode = getShuffleMode();
                playlistBuilderWithTracks.repeatMode = getRepeatMode();
                playlistBuilderWithTracks.className = this.getClass().getName();
                playlist = playlistBuilderWithTracks.build();

                // Refresh the track list.
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start needs the flags recomputed here; after recreation they come
                // from the saved bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio225544.this, R.array.Audio225544_track_types, R.array.Audio225544_track_files);
            }

            // If the playlist manager is currently expanding the playlist, then show the refresh animation.
            if (Audio225544_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Lets the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ads.
        AdHelper.loadAd(this, /* activity */
        (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) (getSystemService(WINDOW_SERVICE))).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Set false in onCreate; onServiceConnected and refreshTrackList start track 0 when it is true
     * and then clear it.
     */
    private boolean autoplayPending;

    /**
     * Initialize the contents of the option menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows share as an action when enabled and removes it otherwise; the refresh item is kept
        // only when needRefreshAction is set, and a deferred spinner is started once that item
        // exists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    private boolean shareOptionEnabled = true;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";

                // A prepared service supplies the title and, when the item allows it, the URL;
                // otherwise the playlist's current item is formatted with buildNowPlayingText, and
                // the app name is the last fallback.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlVisible()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += audioItem.url;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }

                if (nowPlaying.length() == 0) {
                    String listeningTo = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameRes));
                    nowPlaying = listeningTo;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before the rebuild so refreshTrackList can return
                // to the same row afterwards.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Called when another activity is taking focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingConfig = false;

    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentSwatch);
    }



    /**
     * Prepare a dialog to be displayed. Please note that the activity only holds a
     * single dialog instance that is reused each time showDialog() is called.
     *
     * @param id     The ID of the dialog
     * @param dialog The dialog that will be shown
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the reused info dialog from the stored fields; each optional section shows its
        // heading, rule line and text only when its field is non-empty and hides all three
        // otherwise.
        if (id == Dialogs.DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new description has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == Dialogs.DIALOG_GETTING_TRACK_INFO) {
            // Chooses how to fetch the pending item's info: live streams fetch stream metadata
            // when their URL is new to isNewBadHtml, assets are read from their file descriptor,
            // and other tracks are read from their URL.
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                boolean isLive = audioItem.source.isLiveStream();
                if (isLive) {
                    boolean gettingShoutcastInfo = isNewBadHtml(audioItem.url);
                    if (gettingShoutcastInfo) {
                        pendingTrackItem = audioItem;

                        // Defines callbacks for task execution.
                        TrackInfoUrlCallback callback = new TrackInfoUrlCallback(this, audioItem);

                        StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(audioItem.url);
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;

                    // Defines callbacks for task execution.
                    TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, audioItem);

                    // If the track is local, then get the track information from the assets, otherwise from its url
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String audioUrl = audioItem.url;
                            String playlistFolder = playlist.folder;
                            if ((playlistFolder != null) && !"".equals(playlistFolder)) {
                                // Asset paths are relative to the playlist folder; for example
                                // folder "tones" and URL "a.mp3" open "tones/a.mp3".
                                audioUrl = playlistFolder + "/" + audioUrl;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(audioUrl);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoShowRunnable(this, audioItem));
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(audioItem.url);
                    }
                }
            } else {
                // With no pending item, for example after the progress dialog is prepared again
                // later, an error runnable is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case Dialogs.DIALOG_TRACK_INFO:
                // Inflated with no parent and kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case Dialogs.DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running task and discards the
                        // pending item, so a late result has nothing to show.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * The group ids 1 to 3 also serve as permission request codes and as the menuGroup argument
     * of requestWritePermission.
     */
    private static class Menus {
        /**
         * The values 1 to 3 must stay distinct from every other group id here, because
         * onRequestPermissionsResult treats them as request codes and onContextItemSelected
         * switches on the same group ids.
         */
        static final int MENU_GROUP_RINGTONE = 1;
        static final int MENU_GROUP_NOTIFICATION = 2;
        static final int MENU_GROUP_ALARM = 3;
        static final int MENU_GROUP_SHARE_AUDIO = 4;

        static final int MENU_GROUP_TRACK_INFO = 6;
        static final int CONTEXT_MENU_GROUP_PLAY = 14;
        static final int CONTEXT_MENU_GROUP_RESUME = 15;
        static final int CONTEXT_MENU_GROUP_PAUSE = 16;
        static final int CONTEXT_MENU_GROUP_STOP = 17;
        static final int CONTEXT_MENU_CLEAR_PROGRESS = 18;
        static final int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
        static final int CONTEXT_MENU_DOWNLOAD = 12;
        static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
        static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
    }

    private static class Dialogs {
        static final int DIALOG_TRACK_INFO = 2;
        static final int DIALOG_GETTING_TRACK_INFO = 3;
    }

    /**
     * Bundle key under which lastBadHtml is saved and restored.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Request code for the write-settings screen; it only travels through startActivityForResult,
     * not through the permission callback.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * -1 means nothing pending; the pair is set by the two request methods and cleared after every
     * answer.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }


    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Whether the toolbar is used.
     *
     * @return True
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Menus.MENU_GROUP_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case Menus.MENU_GROUP_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case Menus.MENU_GROUP_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base activity to inflate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {

            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestWritePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to allow us to save the object instance state.
     *
     * @param bundle The object that will save the application state.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves everything onCreate restores, reading the dialog's scroll offset from the live
        // view only while the info dialog is showing.
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString(LAST_BAD_7_HTML, lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollViewTemp = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewTemp != null) {
                trackInfoScrollY = scrollViewTemp.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
