/*
 * Plays one Playlist through a single MediaPlayer and announces every change by broadcast.
 * Commands arrive as start intents, while bound screens hand over the list and read position,
 * duration and state. play() releases any old player, moves the list's cursor and prepares the new
 * source asynchronously; onPrepared then starts it. onCompletion asks the list for the next track
 * by its repeat and shuffle modes. The prepared flag guards every call that needs a ready player.
 */
package com.galtevik.dering.keren.terlengkap;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of the playlist that a screen hands it with MediaPlayer, moving through the list
 * by its repeat and shuffle modes, and reports each change by broadcast.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing, Stopped, Playing, Paused
	}

	private static final String PREFIX = "com.galtevik.dering.keren.terlengkap.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	/**
	 * The start offset in ms of the next track that is prepared; the screens reset it to 0 so that
	 * playback begins at the start of the track.
	 */
	public int trackIndex;

	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean prepared;
	/**
	 * The track that the player holds, which a paused player resumes; another list handed over
	 * drops it.
	 */
	private AudioItem playerItem;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without a TRACK_INDEX extra the current track is meant, or 0 when no list has been
			// handed over yet.
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			// The player resumes only when it is paused on the very item the list now holds at
			// that index. A new list, or another index, prepares the track again from the start,
			// or from the trackIndex offset.
			if ((state == PlaybackState.Paused) && (playlist != null) && (index == playlist.getCurrentIndex()) && AudioItem.isSame(playlist.getItem(index), playerItem)) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			if ((playlist != null) && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		return (START_NOT_STICKY);
	}

	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			broadcastError(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		// The old player is released before the cursor moves, so at most one MediaPlayer is held
		// at a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		playerItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// The state becomes Preparing before the broadcasts, so getNowPlayingText() already
		// returns the new title, or the url when the title is empty.
		setState(PlaybackState.Preparing);
		sendBroadcast(newBroadcast("TRACK_CHANGED"));
		sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset urls are relative to the list's folder: with folder "music" and url
				// "a.mp3", the asset opened is "music/a.mp3". A null or empty folder opens the url
				// as it is.
				AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.url);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A bad asset name or url ends here: the player is released, the state is set to
			// Stopped, and an ERROR broadcast is sent with the url and the cause.
			fail(item.url + ": " + e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (trackIndex > 0) {
			mp.seekTo(trackIndex);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Under ONE_TRACK, advance() keeps the cursor and returns true, so the same index is
		// prepared again. At the end of the list without ALL_TRACKS it returns false, and playback
		// stops.
		if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.error_playing_track, what));
		// Returning true tells MediaPlayer the error was handled, so it does not also call
		// onCompletion and move on to the next track.
		return (true);
	}

	private void fail(String message) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(message);
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// Stopped playback shows no text, which matches what getNowPlayingText() returns in the
		// Stopped state.
		sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// prepared is cleared even when there is no player, so getPosition() and getDuration()
		// report -1 until the next onPrepared.
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent broadcast = newBroadcast("STATE_CHANGED");
		broadcast.putExtra(PREFIX + "extra.STATE", newState.name());
		broadcast.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		sendBroadcast(broadcast);
	}

	private void broadcastError(String message) {
		sendBroadcast(newBroadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private static Intent newBroadcast(String name) {
		Intent broadcast = new Intent(PREFIX + "broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return (broadcast);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	public PlaybackState getPlaybackState() {
		return (state);
	}

	public Playlist getPlaylist() {
		return (playlist);
	}

	public void setPlaylist(Playlist playlist) {
		// The held item survives only a list with the same id. Another id, a null id or a null
		// list clears it, so the next PLAY prepares the track again instead of resuming.
		if ((playlist == null) || !playlist.isSameAs(this.playlist)) {
			playerItem = null;
		}
		this.playlist = playlist;
	}

	/**
	 * The screens pass false when they hand a list over. The service never starts by itself, and
	 * at the next play it prepares any track but the paused one again, so nothing is kept.
	 */
	public void setStartPlayback(boolean startPlayback) {
	}

	public AudioItem getCurrentItem() {
		return (playlist != null ? playlist.getCurrentItem() : null);
	}

	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		if ((state == PlaybackState.Stopped) || (item == null)) {
			return ("");
		}
		return ((item.title != null) && (item.title.length() > 0) ? item.title : item.url);
	}

	public int getPosition() {
		// -1 means no track is ready: none was played, it is still preparing, or it was stopped or
		// failed.
		return (prepared ? player.getCurrentPosition() : -1);
	}

	public int getDuration() {
		return (prepared ? player.getDuration() : -1);
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
			sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
		}
	}

	public boolean isPlaying() {
		return (state == PlaybackState.Playing);
	}

	public boolean isPaused() {
		return (state == PlaybackState.Paused);
	}

	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// URL and LIVE_STREAM items both count as streaming, but only while playing, not while
		// paused or preparing.
		return isPlaying() && (item != null) && !item.isAsset();
	}

	public boolean isPrepared() {
		return (prepared);
	}

	public boolean isStopped() {
		return (state == PlaybackState.Stopped);
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public String getPlayAction() {
		return (ACTION_PLAY);
	}

	public String getPauseAction() {
		return (ACTION_PAUSE);
	}

	public String getStopAction() {
		return (ACTION_STOP);
	}

	public String getPrevAction() {
		return (ACTION_PREV);
	}

	public String getNextAction() {
		return (ACTION_NEXT);
	}
}
