/*
 * Tests AudioService on its own, without a screen. setUp gives every track a 1000 ms duration,
 * records the service's broadcasts as NAME:value strings, and binds to obtain the instance. It
 * then hands over a playlist built from the Audio225542 resources, with index 0 and playback not
 * started. Every command goes through send, which calls onStartCommand and advances the main
 * looper by 50 ms. The tests cover play, pause and resume; re-preparing after a change of track or
 * list; the bounds of next and previous; the end of the list under each repeat mode; seeking; an
 * open failure; and time formatting.
 */
package com.galtevik.dering.keren.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.galtevik.dering.keren.terlengkap.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// MediaInfo takes a duration and a preparation delay: 1000 ms per track and 10 ms to
		// prepare, which the 50 ms idle in send covers.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String[] extras = { "STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE" };
				// The value defaults to the seek position (0 when it is absent), and a string
				// extra overrides it; for example, a state extra of Playing yields
				// STATE_CHANGED:Playing.
				String value = "" + intent.getIntExtra(P + "extra.SEEK_POSITION", 0);
				for (String extra : extras) {
					if (intent.hasExtra(P + "extra." + extra)) {
						value = intent.getStringExtra(P + "extra." + extra);
					}
				}
				events.add(action.substring(action.lastIndexOf('.') + 1) + ":" + value);
			}
		}, filter);
		// As a screen drives it: bind, hand over the playlist, then start it with an action.
		service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class).create().get().onBind(null)).serviceReference.get();
		// The titles array of this resource set is also what title(index) reads, so expected
		// now-playing texts match.
		playlist = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio225542_track_files, R.array.Audio225542_track_titles,
				R.array.Audio225542_track_descriptions, R.array.Audio225542_track_types).build();
		service.setPlaylist(playlist);
		service.trackIndex = 0;
		service.setStartPlayback(false);
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index sends no TRACK_INDEX extra; pause, next and previous are sent this way.
		if (index >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		service.onStartCommand(intent, 0, 1);
		idle(50);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String title(int index) {
		return app.getResources().getStringArray(R.array.Audio225542_track_titles)[index];
	}

	@Test
	public void playPauseAndResume() {
		send(service.getPlayAction(), 1);
		// Play from stopped is expected to broadcast Preparing, then the now-playing text, then
		// Playing.
		assertEquals(List.of("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:" + title(1), "STATE_CHANGED:Playing"), events);
		assertEquals(title(1), service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		idle(300);
		send(service.getPauseAction(), -1);
		int position = service.getPosition();
		assertTrue(service.isPaused());
		events.clear();
		idle(500);
		send(service.getPlayAction(), 1);
		assertEquals(List.of("STATE_CHANGED:Playing"), events);
		// The 500 ms idle while paused must not move the position; only the 50 ms idle inside the
		// resuming send does.
		assertEquals("resumed where it paused, 50 ms ago", position + 50, service.getPosition());
	}

	@Test
	public void whilePausedAnotherTrackOrAnotherListIsPreparedFromTheStart() {
		send(service.getPlayAction(), 2);
		send(service.getPauseAction(), -1);
		events.clear();
		// With track 2 paused, moving the current index to 1 makes play prepare afresh instead of
		// resuming.
		playlist.setCurrentIndex(1);
		send(service.getPlayAction(), 1);
		assertEquals("STATE_CHANGED:Preparing", events.get(0));

		send(service.getPauseAction(), -1);
		events.clear();
		// Another list with the paused track in it.
		Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[] { playlist.getItem(1).url }, new String[] { "Other" }, null, null).build();
		// The new list holds the paused track's URL at index 0, yet the list change alone is
		// expected to force a new prepare.
		other.setCurrentIndex(0);
		service.setPlaylist(other);
		send(service.getPlayAction(), 0);
		assertEquals("STATE_CHANGED:Preparing", events.get(0));
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals(title(1), service.getNowPlayingText());
		assertTrue(service.isPlaying());
		send(service.getPrevAction(), -1);
		assertEquals(title(0), service.getNowPlayingText());
		// Previous at index 0 is expected to stay on index 0.
		send(service.getPrevAction(), -1);
		assertEquals("previous at the start stays on the first track", title(0), service.getNowPlayingText());
	}

	@Test
	public void theEndOfTheLastTrackFollowsTheRepeatMode() {
		send(service.getPlayAction(), 2);
		// After 1100 ms the 1000 ms last track has ended; with the default repeat mode the service
		// stops and clears the now-playing text.
		idle(1100);
		assertTrue(service.isStopped());
		assertEquals("", service.getNowPlayingText());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		idle(1100);
		// ALL_TRACKS wraps from the last index, 2, to 0.
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK is expected to keep index 0 playing after it ends again.
		idle(1100);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void seekMovesThePosition() {
		send(service.getPlayAction(), 0);
		service.seekTo(700);
		// idle(0) delivers the posted broadcast without moving the clock, so the position stays
		// exactly 700.
		idle(0);
		assertEquals("POSITION_CHANGED:700", events.get(events.size() - 1));
		assertEquals(700, service.getPosition());
	}

	@Test
	public void aTrackThatFailsToOpenReportsAnError() {
		playlist.getItem(1).url = "missing.wav";
		send(service.getPlayAction(), 1);
		// The error message is expected to start with the URL that failed to open.
		assertTrue(events.get(events.size() - 1).startsWith("ERROR:missing.wav"));
		assertTrue(service.isStopped());
	}

	@Test
	public void nextPastTheEndWithoutRepeatKeepsTheLastTrack() {
		send(service.getPlayAction(), 2);
		send(service.getNextAction(), -1);
		// Next at the last index without repeat keeps index 2 and playback going.
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void timesAreMinutesAndSeconds() {
		// Formatting truncates to whole seconds and never folds minutes into hours: 59999 ms gives
		// 59 s, shown as 0:59, and 3600000 ms gives 60:00.
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("60:00", TimeFormatter.format(3600000));
	}
}
