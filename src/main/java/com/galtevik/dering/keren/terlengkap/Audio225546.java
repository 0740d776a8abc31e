/*
 * Runs one audio screen: it lists a playlist, binds to AudioService to play it through the music
 * controls, and shows a track's info from the context menu. When the tracks can be expanded,
 * Audio225546_PlaylistManager loads the list from a saved file or rebuilds it, and its broadcasts
 * bring the result to the receiver; otherwise the list is built at once from resource arrays.
 * After handOverPlaylist the screen and the service can share one Playlist object, and
 * isPlayingPlaylist guards seeking, prev, next, progress updates and the service's broadcasts so
 * that a service playing another list is left alone. Track info starts in onPrepareDialog for the
 * progress dialog, which picks a lookup task; results end in the info dialog.
 */
package com.galtevik.dering.keren.terlengkap;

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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * The fifth audio screen: its tracks, played through AudioService with the music controls, and a
 * track's info from the context menu. Its playlist is loaded, expanded and saved by
 * Audio225546_PlaylistManager.
 */
public class Audio225546 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	public final static String ACTIVITY_TYPE = "Audio";
	private static final String PREFIX = "com.galtevik.dering.keren.terlengkap.";
	/**
	 * Prefix of the manager's actions and broadcasts: MANAGER + ".action.LOAD" starts a load, and
	 * MANAGER + ".broadcast.PLAYLIST_LOADED" reports one.
	 */
	private static final String MANAGER = PREFIX + "Audio225546.PlaylistManager";
	private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
	/**
	 * Sent with every manager action as the FILENAME extra.
	 */
	private static final String PLAYLIST_FILENAME = "Audio225546_playlist.json";

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// The track-info dialog's fields, which the track-info satellites fill.
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Set just before the info dialog is shown and cleared when it is closed with OK or cancelled;
	 * onPrepareDialog fills the dialog's texts only while it is set.
	 */
	boolean trackInfoRequested;
	/**
	 * Compared in onPrepareDialog: a live track whose url equals it gets empty info without a new
	 * lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched; when it is null, preparing the progress dialog posts
	 * the error task instead of a lookup.
	 */
	AudioItem trackItem;
	/**
	 * The running lookup, kept so that cancelling the progress dialog or destroying the screen can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;

	private AudioService audioService;
	/**
	 * True from bindService in onStart to unbindService in onStop, so each bind is matched by
	 * exactly one unbind.
	 */
	private boolean bindRequested;
	/**
	 * Set in onCreate; only an expandable list goes through the manager and is saved in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until it is built here or delivered by the manager; after handOverPlaylist it may be
	 * the service's own object.
	 */
	private Playlist playlist;
	private RecyclerView recyclerView;
	private SeekBar seekBar;
	private View trackInfoView;
	private final Handler handler = new Handler();

	/**
	 * Shows the service's position on the bar and the elapsed time, again each second while this
	 * list plays.
	 */
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// While another list plays, nothing is shown and the loop ends.
			if (isPlayingPlaylist()) {
				// A negative position is shown as 0 on the bar.
				seekBar.setProgress(Math.max(audioService.getPosition(), 0));
				((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(audioService.getPosition()));
				if (audioService.isPlaying()) {
					// Reposts only while playing, so a paused or stopped track gets one update and
					// the loop ends until updatePlayPauseButtons runs it again.
					handler.postDelayed(this, 1000);
				}
			}
		}
	};

	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is taken from the binder's reference; a playlist that was already
			// waiting is handed over at once.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			handOverPlaylist();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// With no service, isPlayingPlaylist is false, so controls and broadcasts are ignored
			// until it reconnects.
			audioService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A load and an expansion both leave their result in the manager's static field, which
			// is read here instead of the intent.
			if ((MANAGER + ".broadcast.PLAYLIST_LOADED").equals(action) || (MANAGER + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// A broadcast that arrives with no loaded playlist changes nothing.
				if (Audio225546_PlaylistManager.getLoadedPlaylist() != null) {
					playlist = Audio225546_PlaylistManager.getLoadedPlaylist();
					handOverPlaylist();
				}
			} else if ((MANAGER + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No usable saved playlist: it is rebuilt from the resource arrays.
				startManager("EXPAND");
			} else if (isPlayingPlaylist()) {
				// Broadcasts of a service that plays another screen's list are ignored.
				if ((PREFIX + "broadcast.ERROR").equals(action)) {
					// The error message replaces the title; setTrackTitle shows the no-track text
					// when the message is null or empty.
					setTrackTitle(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
				} else {
					// State, text and position broadcasts all refresh the title, buttons, bar and
					// times.
					setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio225546_activity_title);

		// The controls come from a stub that must be inflated before their buttons can get
		// listeners.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		stub.inflate();
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
			findViewById(id).setOnClickListener(this);
		}
		// This screen offers no shuffle or repeat, so their indicators are hidden.
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only a drag by the user seeks, and only in this screen's list.
				if (fromUser && isPlayingPlaylist()) {
					// The bar's max and progress come from getDuration and getPosition, so its
					// value is in the service's own units.
					audioService.seekTo(progress);
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar bar) {
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Decided from the track type and file arrays; it picks between the manager's path and a
		// list built at once.
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio225546_track_types, R.array.Audio225546_track_files);
		// While the manager is loading or expanding, its broadcast brings the playlist.
		if (!Audio225546_PlaylistManager.isLoadingOrExpanding(this)) {
			if (playlistExpandable) {
				// LOAD is answered by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
				// answers the latter with EXPAND.
				startManager("LOAD");
			} else {
				// Built synchronously, so the adapter can be set now; the service gets the list in
				// handOverPlaylist once it connects.
				playlist = newPlaylistBuilder().fromResources(this, R.array.Audio225546_track_files, R.array.Audio225546_track_titles,
						R.array.Audio225546_track_descriptions, R.array.Audio225546_track_types).build();
				refreshAdapter();
			}
		}

		// The volume keys change the music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Every playlist of this screen gets the same id and class name, both the lists built here and
	 * the empty one handed to the manager before an expansion.
	 */
	private Playlist.PlaylistBuilder newPlaylistBuilder() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio225546/playlist_225546";
		builder.className = getClass().getName();
		return (builder);
	}

	/**
	 * LOAD takes a saved playlist up to a day old; EXPAND builds it from the resource arrays and
	 * saves it; SAVE writes the current one.
	 */
	private void startManager(String action) {
		Intent intent = new Intent(MANAGER + ".action." + action, null, this, Audio225546_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
		if ("EXPAND".equals(action)) {
			// The manager expands into this empty playlist, placed in its static field before the
			// service starts.
			Audio225546_PlaylistManager.setLoadedPlaylist(newPlaylistBuilder().build());
			intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio225546_track_files);
			intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio225546_track_titles);
			intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio225546_track_descriptions);
			intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio225546_track_types);
			// Asks the manager to write the expanded list to PLAYLIST_FILENAME, where a later LOAD
			// can find it.
			intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		} else if ("SAVE".equals(action)) {
			// SAVE writes the object held in the manager's static field, so the current list is
			// put there first.
			Audio225546_PlaylistManager.setLoadedPlaylist(playlist);
		}
		startService(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the screen becomes visible; the flag keeps it from binding twice
		// without an unbind between.
		if (!bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class);
			intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter filter = new IntentFilter();
		// The receiver hears four service broadcasts and three manager broadcasts; it is
		// registered here and unregistered in onStop, so broadcasts sent while hidden are missed
		// and the handOverPlaylist at reconnection catches up.
		for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
			filter.addAction(MANAGER + ".broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerAppReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Not while the manager saves or expands, so that two writes of the file are not queued.
		if (playlistExpandable && (playlist != null) && !Audio225546_PlaylistManager.isSavingOrExpanding(this)) {
			startManager("SAVE");
		}
		unregisterReceiver(receiver);
		// Stops the progress loop while hidden; updatePlayPauseButtons starts it again.
		handler.removeCallbacks(progressRunnable);
		if (bindRequested) {
			// Unbinding does not stop a service that was also started with startService, as the
			// play commands start it.
			unbindService(audioServiceConnection);
			bindRequested = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A lookup still running when the screen is destroyed is cancelled and dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		audioService = null;
	}

	/**
	 * Gives the service this list when it has none, or takes the service's copy when it plays the
	 * same list, so that both share one object.
	 */
	private void handOverPlaylist() {
		// Called after the service connects and after the manager's broadcasts; if either side is
		// missing it only refreshes the list.
		if ((audioService != null) && (playlist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if ((serviceList == null) || (serviceList.size() == 0)) {
				audioService.setPlaylist(playlist);
				// A list handed to an empty service starts at its first track and does not start
				// playback.
				audioService.trackIndex = 0;
				audioService.setStartPlayback(false);
			} else if (playlist.isSameAs(serviceList)) {
				// When the service plays the same list, its object is adopted so that index
				// changes made by the service show here; when it plays a different list, neither
				// side changes.
				playlist = serviceList;
			}
		}
		refreshAdapter();
		if (isPlayingPlaylist()) {
			setTrackTitle(audioService.getNowPlayingText());
			updatePlayPauseButtons();
		}
	}

	/**
	 * The adapter is created once and afterwards only given the new list; the list may still be
	 * null here.
	 */
	private void refreshAdapter() {
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225546));
		} else {
			adapter.setPlaylist(playlist);
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when a service is bound, a list exists and isSameAs matches it with the
		// service's list.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private void setTrackTitle(String title) {
		((TextView) findViewById(R.id.track_title)).setText((title != null) && (title.length() > 0) ? title : getString(R.string.no_track));
	}

	private void updatePlayPauseButtons() {
		// Any state other than paused or stopped shows the pause button.
		boolean playing = !(audioService.isPaused() || audioService.isStopped());
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(audioService.getDuration()));
		seekBar.setEnabled(true);
		// A negative duration gives the bar a max of 0.
		seekBar.setMax(Math.max(audioService.getDuration(), 0));
		// Removing pending posts first keeps a single progress loop; run() updates at once and
		// reposts only while playing.
		handler.removeCallbacks(progressRunnable);
		progressRunnable.run();
		// Redraws every row after a state change.
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	@Override
	public final void onItemClick(int position) {
		// Clicking a row makes this list the service's list at that row, even while the service
		// plays another screen's list.
		if ((playlist != null) && (audioService != null) && playlist.isValidIndex(position)) {
			playlist.setCurrentIndex(position);
			audioService.setPlaylist(playlist);
			// The service's index is reset here; the row to play travels in the TRACK_INDEX extra.
			audioService.trackIndex = 0;
			audioService.setStartPlayback(false);
			startAudioService(audioService.getPlayAction(), position);
		}
	}

	private void startAudioService(String action, int trackIndex) {
		Intent intent = new Intent(action, null, this, AudioService.class);
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
		startService(intent);
	}

	@Override
	public void onClick(View view) {
		if ((audioService == null) || (playlist == null)) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			audioService.setPlaylist(playlist);
			// A list with no current track has index below 0, which is played from track 0;
			// setPlaylist first makes this list the service's one.
			startAudioService(audioService.getPlayAction(), Math.max(playlist.getCurrentIndex(), 0));
		} else if (id == R.id.pause) {
			// -1 means no track for pause, previous and next.
			startAudioService(audioService.getPauseAction(), -1);
		} else if (isPlayingPlaylist()) {
			// Prev and next only act while this list plays; any id other than prev reaching here
			// counts as next.
			startAudioService(id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction(), -1);
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6 marks the info item, and its item id carries the track index that
			// onContextItemSelected reads back.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if ((item.getGroupId() == 6) && (playlist != null) && (playlist.getItem(item.getItemId()) != null)) {
			trackItem = playlist.getItem(item.getItemId());
			// Dialog 3 is the progress dialog; preparing it starts the lookup for trackItem.
			showDialog(3);
			return (true);
		}
		return (super.onContextItemSelected(item));
	}

	// The track-info satellites' steps: drop the pending item, show the new info from its top,
	// drop the task.
	void clearPendingTrackInfo() {
		trackItem = null;
	}

	void resetTrackInfoScroll() {
		if (trackInfoView != null) {
			trackInfoView.scrollTo(0, 0);
		}
	}

	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/**
	 * Shows a live stream's info; empty metadata shows only the item's title and description.
	 */
	void trackDataLoaded(final AudioItem item, final StreamMetadata metadata) {
		// Both are cleared first, so if the progress dialog is prepared again it posts the error
		// task rather than repeating the lookup.
		trackInfoTask = null;
		trackItem = null;
		// Posted through the handler created with the screen, so the dialogs change on the main
		// thread after the current work.
		handler.post(new Runnable() {
			@Override
			public final void run() {
				// Removing dialog 3 drops the progress dialog, so the next lookup gets a new one.
				removeDialog(3);
				String line = System.getProperty("line.separator");
				// StreamMetadata.empty() is compared by reference, so only that instance counts as
				// no data.
				boolean known = (metadata != null) && (metadata != StreamMetadata.empty());
				// With a stream title, the title reads as the item's title, two line breaks and
				// the stream title; otherwise it is the item's title alone.
				trackTitle = known && (metadata.getStreamTitle().length() > 0) ? item.title + line + line + metadata.getStreamTitle() : item.title;
				// Five lines: status, current and unique listeners, peak, max and bitrate; with no
				// data the text is empty and showSection hides it.
				trackShoutcast = !known ? "" : getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
						+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line
						+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line
						+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + line
						+ getString(R.string.metadata_bitrate, metadata.bitrate);
				// Streams have no tags, so these three sections are hidden.
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackDescription = item.description;
				resetTrackInfoScroll();
				// Set before showDialog so that onPrepareDialog fills the texts.
				trackInfoRequested = true;
				showDialog(2);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Created once for dialog 2; later shows reuse this view, and only onPrepareDialog
			// refreshes its texts.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return (new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					// Closing the dialog either way clears the flag.
					trackInfoRequested = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					trackInfoRequested = false;
				}
			}).create());
		} else if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Dropping the item keeps the lookup from starting again when the dialog reopens.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackItem = null;
						removeDialog(3);
					}
				}
			});
			return (progressDialog);
		}
		return (super.onCreateDialog(id));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The texts are filled only while a result is waiting to be shown.
		if ((id == 2) && trackInfoRequested && (trackInfoView != null)) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
		} else if (id == 3) {
			// Preparing the progress dialog starts the lookup: a live stream's status unless its
			// status page failed before, an asset's tags through its file, any other track's tags
			// through its url.
			final AudioItem item = trackItem;
			if (item == null) {
				// With no item, the error task is posted instead of a lookup.
				handler.post(new TrackInfoErrorTask(this));
			} else if (item.source.isLiveStream()) {
				// A null url, or one equal to lastBadHtml, goes straight to empty info, which
				// shows only the title and description.
				if ((item.url != null) && !item.url.equals(lastBadHtml)) {
					StreamMetadataTask task = new StreamMetadataTask(new TrackInfoResultListener(this, item));
					trackInfoTask = task;
					task.execute(item.url);
				} else {
					trackDataLoaded(item, StreamMetadata.empty());
				}
			} else if (item.isAsset()) {
				AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoMetadataListener(this, item));
				trackInfoTask = task;
				try {
					String folder = playlist.folder;
					// With folder "sounds" and url "a.mp3" the asset path is "sounds/a.mp3"; a
					// null or empty folder uses the url alone.
					task.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url));
				} catch (IOException e) {
					e.printStackTrace();
					// When the asset cannot be opened, the pending state is cleared and the start
					// task is posted with the item.
					trackInfoTask = null;
					trackItem = null;
					handler.post(new TrackInfoStartTask(this, item));
				}
			} else {
				// A track that is neither a live stream nor an asset is read through its url.
				LocalTrackInfoTask task = new LocalTrackInfoTask(new TrackInfoMetadataListener(this, item));
				trackInfoTask = task;
				task.execute(item.url);
			}
		}
	}

	/**
	 * A section's heading, line and text show only when its text is not empty.
	 */
	private void showSection(int headingId, int lineId, int textId, String text) {
		// Null and empty text both hide the section.
		int visibility = (text != null) && (text.length() > 0) ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	@Override
	protected boolean isParentReachable() {
		// isReachable ignores the theme and is true when any class named in the parent array
		// loads.
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray() {
		// onOptionsItemSelected opens the first name of this array as the Up parent.
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Audio225546_activity_title));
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
