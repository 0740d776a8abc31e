/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService, and lets the
 * user set a track as ringtone, notification or alarm sound, share it, or view its metadata. The
 * playlist is built straight from resource arrays, or, when Playlist.isExpandable says so, it
 * comes from Audio225542_PlaylistManager, which loads or expands it in a service and reports back
 * by broadcast to PlaylistManagerReceiver. onStart binds the audio service and registers three
 * receivers, and onStop unbinds and unregisters them, so broadcast handling runs only between
 * those two calls. Playback state reaches the UI through AudioServiceReceiver and a one-second
 * progressUpdater loop posted on the seek bar. Shuffle and repeat modes persist in a
 * shared-preferences file, and getShuffleMode and getRepeatMode read them back.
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

public class Audio225542 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Lower-cased by getEventName to build the analytics event name, so "Audio" becomes
	 * "audio_event".
	 */
	public final static String EVENT_NAME = "Audio";
	/**
	 * Returned unchanged by getActivityTypeForAnalytics.
	 */
	public final static String ACTIVITY_TYPE = "Audio";
	/**
	 * File name the cache service is told to load as soon as cacheServiceConnection connects.
	 */
	private static final String CACHE_FILENAME = "Audio225542_cache.dat";

	private static boolean alwaysTrue = true;
	/**
	 * Shared by every instance and consulted by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set only when onToolbarSwatchReady receives a swatch other than 0xFFFFFFFF, and then used as
	 * the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared against
	 * R.string.no_track to decide whether a stopped track's title is blanked.
	 */
	private String statusText;
	/**
	 * Null until audioServiceConnection connects and again after onDestroy, which is why nearly
	 * every method checks it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Null until cacheServiceConnection connects; the download and delete menu actions fall back
	 * to starting AudioCacheService by intent while it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop so a background pass never outlives the started state.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the track info dialog, restored after layout in onPrepareDialog and reset
	 * to 0 each time a new lookup fills the dialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the dialog-2 contents. showTrackInfo or the metadata callback in
	 * onPrepareDialog fill them, and onSaveInstanceState carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being looked up while progress dialog 3 is up. It is saved under
	 * "GettingTrackInfo", and in onCreate a non-null value makes the playlist load pass a max age
	 * of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata lookup. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a live-stream URL by isNewBadHtml. A match skips the metadata fetch and
	 * shows empty metadata.
	 */
	volatile String lastBadHtml;

	/**
	 * Result of Playlist.isExpandable for this activity's resource arrays. It decides between
	 * manager-driven loading and building the playlist from resources, and gates saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Consumed by onServiceConnected and refreshAdapter, each of which plays track 0 and clears
	 * it. onCreate resets it to false.
	 */
	private boolean autoplayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item of the options menu. It is null before the menu exists or when
	 * needRefreshAction is false; start and stopRefreshAnimation swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh animation was requested while refreshMenuItem was still null, so
	 * onCreateOptionsMenu can start it once the item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is true whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
	 * and a saved true value makes onCreate load the playlist with max age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist. After onServiceConnected it may be the very object the service
	 * holds, when the two are isSameAs.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheStore;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means the app-name resource has not been looked up yet; onCreate resolves it once.
	 */
	int appNameRes = -1;
	/**
	 * Together with pendingTrackIndex, holds the sound request code (1 ringtone, 2 notification, 3
	 * alarm) and the track across the permission dialogs and the settings screen; -1 means nothing
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both tints start as translucent white until applyColorTheme derives them from the toolbar
	 * theme or an accent swatch.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * serviceBound turns true on connection. bindRequested stops onStart from binding twice before
	 * the connection arrives, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blink tick to alternate the current-time text between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the constructing thread's Looper, the activity's main thread, so runnables
	 * posted from lookup callbacks touch dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; its serviceReference is unwrapped to reach the
			// AudioService instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Refreshes the seek bar before the playlists are reconciled, so at this point
			// isPlayingPlaylist still compares against the service's existing playlist.
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// When the service already holds an equivalent playlist, the activity adopts
					// the service's object, so both share current index and state, and the adapter
					// is pointed at it.
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.trackIndex = 0;
						audioService.setStartPlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// A service with no playlist or an empty one receives ours, with
					// setStartPlayback(false) so handing it over does not start playback.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setStartPlayback(false);
				}

				// Autoplay runs only here or in refreshAdapter, whichever finds both the playlist
				// and the service first.
				if (autoplayPending) {
					playTrack(0);
					autoplayPending = false;
				}
			}

			// Indicators come from the stored preferences, not from the service's playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// The cache index is loaded from CACHE_FILENAME immediately after binding.
			cacheService.loadCache(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropping cacheStore on disconnect keeps a stale store from being used against a
			// service that has gone.
			cacheStore = null;
		}
	};

	// Toggles the visibility of the current time text while paused
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick shows the view if it was hidden and hides it if it was shown.
				// startBlinking runs it while paused, and stopBlinking forces it back to visible.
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
	 * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends by
	 * itself on pause or stop, and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the time text shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the controls and list, restores saved state, then obtains the playlist: from
	 * resources directly, or from Audio225542_PlaylistManager when the playlist is expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio225542_activity_title);

		// Inflating the stub swaps in the music_controls layout; with View.NO_ID the inflated root
		// keeps whatever id that layout gives it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause buttons are cached in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons are only wired to onClick.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; nothing here checks for null before configuring
		// it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameRes == -1) {
			appNameRes = AppInfoHelper.getNameRes(this);
		}

		// Keys here mirror those written in onSaveInstanceState; a missing key comes back as null,
		// false or the given default.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-applies the previous status so the title survives recreation before the service
			// reports anything.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoplayPending = false;

		// With no load already running, an expandable playlist is requested from the manager with
		// a one-day maximum age (86,400,000 ms), or 0 while a track info dialog is showing or
		// pending. A non-expandable playlist is built from resources and shown at once.
		if (!Audio225542_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio225542_track_types, R.array.Audio225542_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long ageIfCached = 86400000L;
				if (showingTrackInfo || pendingTrackInfoItem != null) {
					ageIfCached = 0L;
				}

				startPlaylistLoad(ageIfCached);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same id, expand mode and modes as expandPlaylist uses, so both paths build
				// playlists with matching settings.
				builder.playlistId = "Audio225542/playlist_705398_633959_225542";
				builder = builder.fromResources(this, R.array.Audio225542_track_files, R.array.Audio225542_track_titles, R.array.Audio225542_track_descriptions, R.array.Audio225542_track_types);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();

				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// A load is already running, so only a fresh start recomputes the flags; a recreation
			// keeps its restored values, and a running expansion shows the refresh animation.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio225542_track_types, R.array.Audio225542_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio225542_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// 0xFFFFFFFF tells applyColorTheme no accent was given, so it reads the tint from the
		// toolbar theme.
		this.applyColorTheme(0xFFFFFFFF);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		Intent intent;
		// Binds at most once per start cycle; the START action carries PLAYER_TYPE 0, and
		// BIND_AUTO_CREATE creates the service if needed.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			intent = new Intent("com.galtevik.dering.keren.terlengkap.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galtevik.dering.keren.terlengkap.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so every onStart registers exactly once.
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
			IntentFilter filter = new IntentFilter("com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows the current service position as soon as the screen starts, if already bound.
		updateSeekBar();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// The pending item is written only when present, so onCreate reads null otherwise.
		if (pendingTrackInfoItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while dialog 2 is up; otherwise the key is absent and
		// onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored, so only real rows start playback.
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private static String getEventName() {
		return (EVENT_NAME.toLowerCase() + "_event");
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The check uses isPlayingPlaylist, so broadcasts about another playlist are dropped
			// until the service holds one that isSameAs ours.
			if (isPlayingPlaylist() == false) {
				// We're not playing this playlist in the service, so
				// don't do anything with changes in the service.
				return;
			}

			if ("com.galtevik.dering.keren.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.galtevik.dering.keren.terlengkap.extra.STATE");
				intent.getIntExtra("com.galtevik.dering.keren.terlengkap.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the extra is missing or holds an unknown name, so the
				// service must send an exact PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// While preparing, the pause button shows at once and the progress restarts at
					// 0:00 with the service's now-playing text.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					// On stop the title is blanked, except when it already shows the no-track
					// text, which stays.
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default: {
						break;
					}
				}

				// Every state change rebinds all rows, so per-row playing indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.galtevik.dering.keren.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.galtevik.dering.keren.terlengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.galtevik.dering.keren.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.galtevik.dering.keren.terlengkap.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track string. Non-empty text is blanked
				// when the service is stopped and the title is not the no-track text, so a stopped
				// player shows an empty title rather than the last track.
				if ((text != null) && (text.length() != 0)) {
					if (audioService != null) {
						if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							text = "";
						}
					}
				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);

			} else if ("com.galtevik.dering.keren.terlengkap.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.galtevik.dering.keren.terlengkap.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.galtevik.dering.keren.terlengkap.extra.ERROR_MESSAGE");
				// Errors replace the title text; a missing message leaves the title as it was.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galtevik.dering.keren.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.galtevik.dering.keren.terlengkap.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service exists and
				// either has no playlist or one that isSameAs the current one. For example, a
				// service playing another activity's list gives false, and the service is left
				// alone.
				boolean isPlayingList = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					isPlayingList = false;
				}

				// Modes are read from preferences before the swap, so the loaded playlist takes
				// the user's stored modes over whatever it carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio225542_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current index and state into the new playlist before
					// the adapter shows it, then saves the result through the manager.
					syncPlaylistWithService(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (isPlayingList) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updateSeekBar();
					// A paused service playing this list resumes the blinking time display after
					// the reload.
					if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}

			} else if ("com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so it is rebuilt by expansion from the
				// resource arrays.
				expandPlaylist();

			} else if ("com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, except nothing is saved here, since
				// expandPlaylist asked the manager to save after expanding, and the refresh
				// animation stops even when no playlist came back.
				boolean isPlayingList = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					isPlayingList = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio225542_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlayingList) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				stopRefreshAnimation();

			} else if ("com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// Do nothing.

			} else if ("com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum.valueOf throws on an unknown status string; only ERROR_EXPANDING has an
					// effect, stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}

						default: {
							break;
						}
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

	// Hands the loaded playlist to the audio service, keeping the service's current track
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist asPlaylist = audioService.getPlaylist();
			if (asPlaylist != null) {
				// Playlist.syncState runs before the service's playlist is compared with ours.
				Playlist.syncState();
				// Callers have already assigned the new playlist to the playlist field, so this
				// compares the service's list with it. Only when they differ is an index
				// transferred; a list that is not even isSameAs makes the method return without
				// handing anything over.
				if (!asPlaylist.isEqualTo(playlist)) {
					if (!asPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is trusted only when the item there is the service's
					// current item. Otherwise the current item is searched for in the new list,
					// first as an item, then by URL. Example: the service reports index 3 but is
					// playing the track that sits at index 5 of the new list, so the new list gets
					// index 5.
					int index = asPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.isSame(asPlaylist.getItem(index), audioService.getCurrentItem())) {
						// If we have no current index, or the audio service is
						// playing something else, look for the audio service's
						// current item
						AudioItem asItem = audioService.getCurrentItem();
						if (asItem != null) {
							index = newPlaylist.indexOf(asItem);
							if (index == -1) {
								index = newPlaylist.indexOf(asItem.url);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1, or any other invalid one, leaves the new playlist's own
					// current index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached as well when the service had no playlist, so the new list is handed over in
			// every case where both are non-null, except the early return above.
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index) == false) {
				return;
			}

			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing and the playlist is ours; in
		// every other case play is visible and pause is gone.
		boolean isPlayingList = (isPlaying) && (isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopBlinking() {
		if (progressBlinker != null) {
			progressBlinker.stop();
			// Forces the time text visible, so stopping never leaves it hidden halfway through a
			// blink.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void startBlinking() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	private void resetSeekBar() {
		// The seek bar is looked up again if onStop cleared the field.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Null metadata or the very object returned by StreamMetadata.empty() yields just the item
		// title and no stream section. Otherwise the stream title follows after a blank line, and
		// the stream section lists online status, listeners, peak, maximum and bitrate, one per
		// line.
		if ((metadata == null) || (metadata == StreamMetadata.empty())) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String line = System.getProperty("line.separator");

			if (metadata.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + line + line + metadata.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}

			StringBuilder builder = new StringBuilder();
			if (metadata.online != 0) {
				builder.append(getString(R.string.metadata_status_online));
			} else {
				builder.append(getString(R.string.metadata_status_offline));
			}
			builder.append(line).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(line).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(line).append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(line).append(getString(R.string.metadata_bitrate, metadata.bitrate));

			trackInfoShoutcast = builder.toString();
		}

		// Artist, album and year come only from file metadata, so they are cleared for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
		// Clearing the task and pending item first means a later cancel of dialog 3 finds no task
		// to cancel. The dialog swap is posted so it runs on the handler's thread whichever thread
		// delivered the metadata.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					showTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL, and any
			// unexpected value through default, resets the drawable and uses the inactive tint.
			switch (mode) {
				default:
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// OFF and ALL_TRACKS share the plain repeat icon and differ only in tint; ONE_TRACK
			// switches to the repeat-one icon.
			switch (mode) {
				default:
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private boolean isNewBadHtml(String url) {
		// A null URL gives false, so a live stream without a URL goes straight to empty metadata.
		return (url != null) && (!url.equals(lastBadHtml));
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// Our playlist is reshuffled on every switch to SHUFFLE; the service's copy is reshuffled
		// only when its order differs from ours, as the comment below says.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist asPlaylist = null;
		if (audioService != null) {
			asPlaylist = audioService.getPlaylist();
		}
		if (asPlaylist != null) {
			asPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the service's playlist only if it differs from our copy.
				boolean shuffle = false;
				if (playlist != null) {
					if (!asPlaylist.hasSameOrder(playlist)) {
						shuffle = true;
					}
				} else {
					shuffle = true;
				}
				if (shuffle) {
					asPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// commit writes synchronously, so getShuffleMode sees the new value right away.
		SharedPreferences settings = getSharedPreferences("com.galtevik.dering.keren.terlengkap.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if (prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", mode.name());
				prefEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Preferences default to SEQUENTIAL. Enum.valueOf throws if the stored string names no mode,
	 * and the fallback chain runs only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.galtevik.dering.keren.terlengkap.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			String playlistModeString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeString);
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

		return (shuffleMode);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// Unlike shuffle, repeat is set on the service through setRepeatMode rather than on the
		// service's playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences("com.galtevik.dering.keren.terlengkap.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if (prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", mode.name());
				prefEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same lookup as getShuffleMode, with OFF as the default and fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.galtevik.dering.keren.terlengkap.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			String repeatModeString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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

		return (repeatMode);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play hands the service our playlist and starts the playlist's current index, or
			// index 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;

					int playIndex = 0;
					if (playlist != null) {
						playIndex = playlist.getCurrentIndex();
					}

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.galtevik.dering.keren.terlengkap.extra.TRACK_INDEX", playIndex);
					playIntent.putExtra("com.galtevik.dering.keren.terlengkap.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {
				// When the service plays this list, prev and next go to the service. Otherwise
				// they only move our playlist's current index and rebind the rows, without
				// starting playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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

			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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

			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The shuffle button toggles between the two modes and shows a toast naming the
				// new state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default: {
						break;
					}
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// False whenever the service or our playlist is missing; otherwise decided by
		// Playlist.isSameAs.
		return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
	}

	private boolean isCachedFileExists(String url) {
		// An empty or null URL, or no cache service, counts as not cached; otherwise the path
		// comes from the cache service and is checked on disk.
		return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getPath(url)).exists();
	}

	/**
	 * Reconciles cache records with the playlist and the service in the background. The activity
	 * field must be set before execute, since doInBackground dereferences it with no check. The
	 * result is a Boolean telling onPostExecute whether rows need rebinding.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio225542 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean playlistChanged;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean queueingEnabled = CachePreferences.isQueueEnabled();

				if (activity.audioService != null) {
					boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays some other list, an empty item is matched instead, so
					// every isCurrentItem check below compares against it.
					AudioItem audioItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					playlistChanged = false;
					// isCancelled is checked on every iteration, so a cancel from onStop stops the
					// pass between items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrentItem = item.matches(audioItem);

							if (activity.cacheService.contains(url)) {
								CacheItem itemCache = activity.cacheService.getItem(url);
								// A record marked downloaded loses the mark when caching is off or
								// the file is missing. Example: caching on but the file deleted
								// gives downloaded true and exists false, so the mark is cleared.
								if (itemCache.downloaded && !(cachingEnabled && activity.isCachedFileExists(url))) {
									activity.cacheService.setDownloaded(url, false);
									playlistChanged = true;
								}

								CacheState itemStatus = itemCache.state;
								// Queued items start downloading when queueing is enabled and the
								// item is downloadable and not live. A record left PLAYING or
								// STREAMING is reset to STOPPED unless it is the current item of
								// the playing list.
								if (queueingEnabled && (itemStatus == CacheState.QUEUED)) {
									if (item.isDownloadable() && (!item.source.isLiveStream())) {
										activity.cacheService.download(item.url, false, false);
									}
								} else if ((itemStatus == CacheState.PLAYING || itemStatus == CacheState.STREAMING) && (!playlistIsPlaying || !isCurrentItem)) {
									activity.cacheService.setStatus(url, CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// The current item of the playing list has its state rewritten on
							// every pass, so such a pass always reports a change.
							if (playlistIsPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheState.STREAMING);
										playlistChanged = true;
									} else {
										activity.cacheService.setStatus(url, CacheState.PLAYING);
										playlistChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded marks are checked.
					int size = activity.playlist.size();
					playlistChanged = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded && !(cachingEnabled && activity.isCachedFileExists(url))) {
								activity.cacheService.setDownloaded(url, false);
								playlistChanged = true;
							}
						}
					}
				}
			} else {
				playlistChanged = false;
			}

			return (new Boolean(playlistChanged));
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean playlistChanged = (Boolean) obj;

			// A cancelled task, or an activity without a list, skips the refresh.
			if (!isCancelled() && playlistChanged && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Requires mounted external storage, a valid index, and an item that is not a live stream. A
	 * ringtone is also blocked when isPhoneDevice returns false; notification and alarm types are
	 * not. Each failure shows its own toast instead of starting SetRingtoneService.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean isPhone = isPhoneDevice();
						if (isPhone || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.galtevik.dering.keren.terlengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.galtevik.dering.keren.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.galtevik.dering.keren.terlengkap.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other type throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getSoundTypeName(int type) {
		String name = null;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return (name);
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the text is saved and
		// re-applied later.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void savePlaylist() {
		// The playlist is published through setCurrentPlaylist before the SAVE action starts,
		// targeting the same JSON file name as LOAD and EXPAND.
		Intent saveIntent = new Intent("com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.action.SAVE", null, this, Audio225542_PlaylistManager.class);
		saveIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME", "Audio225542_playlist.json");
		Audio225542_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	private void expandPlaylist() {
		// Publishes a playlist built with the same id and modes as onCreate, then asks the manager
		// to expand the four resource arrays and save afterwards. The outcome arrives as
		// PLAYLIST_EXPANDED or ERROR.
		Intent expandIntent = new Intent("com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio225542_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio225542/playlist_705398_633959_225542";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio225542_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225542_track_files);
		expandIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225542_track_titles);
		expandIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225542_track_descriptions);
		expandIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225542_track_types);

		expandIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME", "Audio225542_playlist.json");
		expandIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshAnimation();
	}

	private void refreshAdapter() {
		if (recyclerView != null) {
			// The adapter is created once and later only given the new playlist, so scroll and
			// view state survive reloads.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225542));
			} else { // Just update the existing adapter
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				// Scroll position comes from the "listIndex" value that savePlaylistState writes
				// into this activity's private preferences.
				int firstItemIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstItemIndex);
				}
			}

			// Autoplay fires when the service is stopped, or paused on another list, and the flag
			// is cleared once playlist and service are both present, whether or not it played.
			if (autoplayPending && (playlist != null) && (audioService != null)) {
				boolean isPlayingList = (playlist.isSameAs(audioService.getPlaylist()));

				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
					playTrack(0);
				}

				autoplayPending = false;
			}
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and 0 is stored instead.
			if (firstItemIndex == -1) {
				firstItemIndex = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings != null ? settings.edit() : null;
			if (prefEditor != null) {
				prefEditor.putInt("listIndex", firstItemIndex);
				if (playlist != null) {
					prefEditor.putString("playerState", playlist.playbackState.name());
					prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefEditor.commit();
			}
		}
	}

	private void startPlaylistLoad(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.galtevik.dering.keren.terlengkap.Audio225542.PlaylistManager.action.LOAD", null, this, Audio225542_PlaylistManager.class);
		loadIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME", "Audio225542_playlist.json");
		// The manager receives the age limit in milliseconds; onCreate and onRestart both pass one
		// day or less.
		loadIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// 50 is the request code requestSettingsPermission uses for the system write-settings
			// screen. If access was granted the remembered request moves on to the storage check;
			// otherwise it is dropped.
			case 50: {
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestStoragePermission(int requestCode, int index) {
		// Remembered first, because the rationale dialog and onRequestPermissionsResult read these
		// fields later.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		int permResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permResult != PackageManager.PERMISSION_GRANTED) {
			// With the permission missing, either a rationale dialog appears first or the request
			// is made directly; the sound request code (1, 2 or 3) doubles as the permission
			// request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// Only the positive button goes on to the system request; every other
						// button clears the pending request.
						switch (which) {
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio225542.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// The permission is already held, so the sound is set at once and the pending request
			// cleared.
			switch (requestCode) {
				case 1: {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}

				default: {
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The track comes from pendingTrackIndex, saved when the request began. An empty
		// grantResults array counts as a denial, and the pending request is cleared for every
		// code.
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void playTrack(int index) {
		// The index is set on the playlist even when playback cannot start, so the rows still move
		// the selection.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is read through the adapter, so the list must already have an adapter; without
		// an item or a service nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setStartPlayback(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.galtevik.dering.keren.terlengkap.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Clearing the view field makes the next updateSeekBar fetch it again and set the
			// title from the service's now-playing text.
			trackTitleView = null;
			// If not yet bound, the play intent is reused to bind; once connected,
			// onServiceConnected refreshes the seek bar instead of this branch.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void updateSeekBar() {
		// Looked up on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				// The seek bar is enabled only while the service plays this playlist; duration and
				// position come from the service only once it is prepared.
				if (isPlayingPlaylist()) {
					seekBar.setEnabled(true);
					if (audioService.isPrepared()) {
						seekBar.setMax(audioService.getDuration());

						if (trackTitleView == null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						int position = audioService.getPosition();
						// A position or duration of -1 is shown as "0:00".
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}

						int totalLength = audioService.getDuration();
						if (totalLength != -1) {
							setTotalTimeText(TimeFormatter.format(totalLength));
						} else {
							setTotalTimeText("0:00");
						}

						// Starts the one-second progress loop, which stops itself when playback
						// ends.
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					} else {
						seekBar.setProgress(0);
					}

					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
							// Only user drags seek the service, and only while it plays this list;
							// the time text follows the drag either way.
							if ((fromUser) && (audioService != null)) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(position);
								}
								setCurrentTimeText(TimeFormatter.format(position));
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
					updatePlayPauseButtons(audioService.isPlaying());
				} else {
					seekBar.setEnabled(false);
				}
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Below API 23 the system setting is always treated as writable; from 23 on,
		// Settings.System.canWrite decides.
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return (canWriteSettings);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share okListener, which tells them apart by the which argument; back or an
		// outside tap goes to cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	private void startRefreshAnimation() {
		// Without the menu item yet, the request is remembered in startProgressWhenReady for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	private boolean isPhoneDevice() {
		boolean phoneDevice = false;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, such as a tablet
		// without a radio, returns false.
		if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			phoneDevice = true;
		}

		return (phoneDevice);
	}

	private String describeItem(AudioItem item) {
		String itemTitle = "";
		String authorTitle = "";

		if (item != null) {
			itemTitle = item.title;
			// A missing title falls back to the URL with no details. Otherwise album, artist and
			// year are appended in brackets, for example title "Song", album "Live" and artist
			// "Band" give "Song (Live, Band)", and then the URL is added when the item makes it
			// visible.
			if ((itemTitle == null) || (itemTitle.length() <= 0)) {
				if ((item.url != null) && (item.url.length() > 0)) {
					itemTitle = item.url;
				} else {
					itemTitle = "";
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && (album.length() > 0));
				boolean hasArtist = (artist != null && (artist.length() > 0));
				boolean hasYear = (year != null && (year.length() > 0));

				if (hasAlbum || hasArtist || hasYear) {
					authorTitle = " (";
					if (hasAlbum) {
						authorTitle += album;
						if (hasArtist) {
							authorTitle += ", " + artist;
						}
						if (hasYear) {
							authorTitle += ", " + year;
						}
					} else if (hasArtist) {
						authorTitle += artist;
						if (hasYear) {
							authorTitle += ", " + year;
						}
					} else if (hasYear) {
						authorTitle += year;
					}

					authorTitle += ")";
				}

				itemTitle += authorTitle;

				if (item.isUrlVisible()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.url;
				}
			}
		} else {
			itemTitle = "";
		}

		// The built text is wrapped in the listening_to format string.
		return (getString(R.string.listening_to, itemTitle));
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast instance is kept and its text replaced for every message.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists reload on return: EXPANDED expands again, SAVED loads with a
		// one-day age limit, and any other status leaves the list as it is.
		if (playlistExpandable) {
			AdHelper.reload();

			PlaylistStatus status = Audio225542_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the playlist from a JSON file
				long maxAgeMillisecs = 1000L * 60L * 60L * 24L;
				startPlaylistLoad(maxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Scroll position and playback state are written on every pause, so refreshAdapter can
		// restore them later.
		savePlaylistState();

		configRetained = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving it.
		if (playlistExpandable && !Audio225542_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that was requested but not yet connected.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
		// 0xFFFFFFFF means no toolbar swatch, and the controls keep their background; the accent
		// goes to applyColorTheme in every case.
		if (toolbarSwatch != 0xFFFFFFFF) {
			toolbarColor = toolbarSwatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(accentSwatch);
	}

	private void applyColorTheme(int accentSwatch) {
		// Without a given color, take the text color of the toolbar theme
		if (accentSwatch == 0xFFFFFFFF) {
			int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (theme != 0) {
				Context themeContext = ThemeUtils.wrapTheme(this, theme);
				activeTint = ThemeUtils.readColor(themeContext);
			}
		} else {
			activeTint = accentSwatch;
		}

		// The inactive tint is derived from the active one through the toolbar theme, and stays
		// equal to it when that theme resource is 0.
		inactiveTint = activeTint;
		int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context themeContext = ThemeUtils.wrapTheme(this, theme);
			inactiveTint = ThemeUtils.readInactiveColor(themeContext, activeTint);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint until updateShuffleIndicator and
		// updateRepeatIndicator apply the mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return (dialog);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section is shown only when its text is non-empty; an empty title falls back to
			// the no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the description has been
							// laid out.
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 is the progress dialog. Preparing it starts the lookup. Live streams fetch
			// stream metadata, unless isNewBadHtml says the URL matches lastBadHtml, in which case
			// empty metadata is shown directly. Assets are read through a file descriptor;
			// everything else is read by URL. All of these paths end by removing dialog 3 and
			// showing dialog 2.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					if (isNewBadHtml(item.url)) {
						this.pendingTrackInfoItem = item;
						// The stream's metadata arrives through the listener and is passed to
						// showTrackInfoDialog.
						StreamMetadataTask metadataTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
							@Override
							public void onMetadataReady(StreamMetadata metadata) {
								showTrackInfoDialog(item, metadata);
							}
						});
						trackInfoTask = metadataTask;
						metadataTask.execute(item.url);
					} else {
						showTrackInfoDialog(item, StreamMetadata.empty());
					}
				} else {
					this.pendingTrackInfoItem = item;
					MetadataCallback listener = new MetadataCallback() {
						@Override
						public void onMetadataLoaded(TrackMetadata metadata) {
							// Null metadata leaves album, artist and year empty, and an empty or
							// null title falls back to the item's own title.
							String title = metadata != null ? metadata.title : null;
							String album = metadata != null ? metadata.album : "";
							String artist = metadata != null ? metadata.artist : "";
							String year = metadata != null ? metadata.year : "";
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String url = item.url;
							String folder = playlist.folder;
							// An asset path is prefixed with the playlist folder when one is set,
							// so folder "sounds" and URL "a.mp3" open "sounds/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										showTrackInfo(item, StreamMetadata.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						LocalTrackInfoTask urlTask = new LocalTrackInfoTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(item.url);
					}
				}
			} else if (handler != null) {
				// Without a pending item, for example after recreation once a lookup had ended,
				// the progress dialog is simply removed.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced into the action bar when enabled and removed otherwise.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and any animation requested
		// before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				MenuItem child = null;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Checks the submenu entry that matches the stored mode; an unexpected value falls
				// to the off entry.
				switch (shuffleMode) {
					case SHUFFLE: {
						child = sub.findItem(R.id.shuffle_mode_on);
						break;
					}

					default:
					case SEQUENTIAL: {
						child = sub.findItem(R.id.shuffle_mode_off);
						break;
					}
				}
				if (child != null) {
					child.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				MenuItem child = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					default:
					case OFF: {
						child = sub.findItem(R.id.repeat_mode_off);
						break;
					}

					case ONE_TRACK: {
						child = sub.findItem(R.id.repeat_mode_single);
						break;
					}

					case ALL_TRACKS: {
						child = sub.findItem(R.id.repeat_mode_all);
						break;
					}
				}
				if (child != null) {
					child.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int id = item.getItemId();
		switch (id) {
			case R.id.refresh: {
				// Refresh stores the scroll position, then rebuilds the list by expansion.
				savePlaylistState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share: {
				String title = "";
				// The share text prefers the service's now-playing text, then describeItem of our
				// current track, and finally the app name.
				if ((audioService != null) && (audioService.isPrepared())) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
						title = getString(R.string.listening_to, trackTitle);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isUrlVisible()) {
							if (title.length() > 0) {
								title += " ";
							}
							title += item2.url;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = describeItem(playlist.getCurrentItem());
				}

				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				// The shuffle entries leave handled false, so the base class also receives the
				// selection.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off: {
				// Repeat entries act only when a playlist exists; otherwise the base class gets
				// the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return (handled);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		int index = item.getItemId();
		// The item id carries the track index and the group id the action, matching
		// onCreateTrackContextMenu.
		if (index != -1) { // A playlist item menu item, not a general one

			int groupId = item.getGroupId();
			switch (groupId) {
				case 1: { // Set as Ringtone
					if (ringtoneEnabled) {
						// Sound entries check write-settings access first and go to the settings
						// screen when it is missing; the group number becomes the request code.
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestSettingsPermission(1, index);
						}
					}
					handled = true;
					break;
				}

				case 2: { // Set as Notification Sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestSettingsPermission(2, index);
						}
					}
					handled = true;
					break;
				}

				case 3: { // Set as Alarm Sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestSettingsPermission(3, index);
						}
					}
					handled = true;
					break;
				}

				case 4: { // Share
					if (shareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String title = describeItem(audioItem);
								if (title.length() == 0) {
									title = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameRes));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				}

				case 6: { // Track Info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.source.isLiveStream();
							// The progress dialog starts the lookup in onPrepareDialog, reading
							// this field.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				}

				case 11: { // Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Downloads start only for downloadable, non-live items; group 11 asks
							// for autoplay and group 12 does not. Both go to the bound cache
							// service or, without it, start AudioCacheService by intent.
							if (audioItem.isDownloadable() && (!audioItem.source.isLiveStream())) {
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
					handled = true;
					break;
				}

				case 12: { // Add to cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && (!audioItem.source.isLiveStream())) {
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
					handled = true;
					break;
				}

				case 13: { // Remove from queue
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.url);
							}
						}
					}
					handled = true;
					break;
				}

				case 14: { // Play list item
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}

				case 15: { // Play list item
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}

				case 16: { // Pause
					if (audioService != null) {
						if (playlist != null) {
							// Pause, stop and reset act only when the service plays this list and
							// the index is playable.
							boolean playing = playlist.isSameAs(audioService.getPlaylist()) && (playlist.isPlayable(index));
							if (playing) {
								audioService.trackIndex = 0;
								audioService.setStartPlayback(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}

				case 17: { // Stop
					if (audioService != null) {
						if (playlist != null) {
							boolean playing = playlist.isSameAs(audioService.getPlaylist()) && (playlist.isPlayable(index));
							if (playing) {
								audioService.trackIndex = 0;
								audioService.setStartPlayback(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}

				case 18: { // Reset progress
					if (audioService != null) {
						if (playlist != null) {
							boolean playing = playlist.isSameAs(audioService.getPlaylist()) && (playlist.isPlayable(index));
							if (playing) {
								audioService.trackIndex = 0;
								audioService.setStartPlayback(false);

								// Reset seeks the playing track to 0 and zeroes its stored
								// progress. For a track that is not playing, only the stored
								// progress is zeroed, and only with a cache service.
								audioService.seekTo(0);
								handled = true;

								if (cacheService != null) {
									String url = playlist.getUri(index);
									cacheService.setProgress(url, 0);
								}
							} else {
								if (cacheService != null) {
									String url = playlist.getUri(index);
									cacheService.setProgress(url, 0);
									handled = true;
								}
							}

							if (handled) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					// Groups 1 to 19 that are listed here always count as handled, even when
					// nothing could be done.
					handled = true;
					break;
				}

				case 19: { // Delete cache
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
					handled = true;
					break;
				}
			}
		}

		if (!handled) {
			handled = super.onContextItemSelected(item);
		}

		return (handled);
	}

	private void requestSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		// Show the permission settings screen
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				// Only the positive button opens the system screen for this package, with request
				// code 50 answered in onActivityResult; all other buttons clear the pending
				// request.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galtevik.dering.keren.terlengkap"));
						startActivityForResult(intent, 50);
						break;
					}

					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether a parent is reachable, using the "material" key.
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent class names come from the activity_000_classes string array.
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Audio225542_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return (ACTIVITY_TYPE);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return (false);
	}

	@Override
	protected boolean isDetailActivity() {
		return (false);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return (true);
	}
}
