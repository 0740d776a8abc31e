/*
 * Robolectric tests of the screen opened as launcher entry 2. They cover its rows, how its
 * broadcast receivers are registered, the time label that blinks while paused, track info for
 * assets and live streams, and setting a ringtone. A live stream is added by appending an
 * AudioItem to the list the AudioService holds, which the screen shares, so no save is edited.
 * Timed checks advance the main looper in fixed steps instead of waiting.
 */
package com.galtevik.dering.keren.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Audio225544Test {
	private Application app;
	private Audio225544 screen;
	private String[] titles;

	@Before
	public void setUp() {
		screen = Device.open(2);
		app = Device.boot();
		titles = app.getResources().getStringArray(R.array.Audio225544_track_titles);
	}

	// The time label's visibilities over a second.
	private Set<Integer> timeLabelOverASecond() {
		// Four 250 ms steps cover one second, and the set collects every visibility seen: a steady
		// label yields only VISIBLE, a blinking one both values.
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			seen.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		return (seen);
	}

	// A live stream appended to the screen's list, which the service shares.
	private int addStream(String url) {
		Playlist playlist = Device.service(AudioService.class).getPlaylist();
		playlist.items.add(new AudioItem(url, "Radio", "A stream", AudioItem.TrackType.LIVE_STREAM));
		// The new item's index is size - 1; for example, 4 after appending to four tracks.
		return (playlist.size() - 1);
	}

	@Test
	public void theListShowsItsTracks() {
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], Device.text(Device.row(screen, i), R.id.row_title));
		}
	}

	@Test
	public void theScreensReceiversTakeThisAppsBroadcastsOnly() {
		int receivers = 0;
		for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
			// Only receivers whose class is nested in Audio225544 are counted; each must carry
			// RECEIVER_NOT_EXPORTED, and there must be exactly three.
			if (registered.broadcastReceiver.getClass().getEnclosingClass() == Audio225544.class) {
				assertTrue(registered.broadcastReceiver.toString(), (registered.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
				receivers++;
			}
		}
		assertEquals(3, receivers);
	}

	@Test
	public void theTimeLabelIsSteadyWhilePlayingAndBlinksWhilePaused() {
		Device.row(screen, 0).performClick();
		Device.run();
		assertEquals(titles[0], Device.text(screen, R.id.track_title));
		assertEquals(Set.of(View.VISIBLE), timeLabelOverASecond());
		Device.click(screen, R.id.pause);
		assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), timeLabelOverASecond());
		Device.click(screen, R.id.play);
		assertEquals(Set.of(View.VISIBLE), timeLabelOverASecond());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws IOException {
		Device.tags("audio225544_3.wav", "T", "Artist 44", "Album 44", "2044");
		Device.pick(screen, 2, 6);
		Device.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog keeps the list's title over the tag "T" and takes the artist from the tags.
		assertEquals(titles[2], Device.text(dialog, R.id.title_text));
		assertEquals("Artist 44", Device.text(dialog, R.id.artist_text));
		// The description is not among the tags given here, yet the dialog must show this text.
		assertEquals("A 587 Hz sine tone.", Device.text(dialog, R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatus() throws IOException {
		// This line gives 3 current and 2 unique listeners, the two numbers
		// metadata_current_listeners is formatted with.
		HttpServer server = Device.statusServer("<html><body>3,1,8,64,2,320,News</body></html>");
		try {
			Device.pick(screen, addStream(Device.streamUrl(server)), 6);
			Device.run();
		} finally {
			server.stop(0);
		}
		String status = Device.text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text);
		assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 3, 2)));
	}

	@Test
	public void aFailedStreamIsRememberedAndANothingPendingShowsTheFailureToast() throws IOException {
		HttpServer server = Device.statusServer("");
		String url = Device.streamUrl(server);
		// The server is stopped before the pick, so nothing answers at the url; the task reports
		// NO_ANSWER.
		server.stop(0);
		Device.pick(screen, addStream(url), 6);
		Device.run();
		// The failed url is remembered in lastBadHtml.
		assertEquals(url, screen.lastBadHtml);
		// No status was read, so the SHOUTCAST view is not shown.
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE);

		// With no info pending, showDialog(3) must end in the failure toast.
		screen.showDialog(3);
		Device.run();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsRingtoneStartsTheService() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The pick on row 1 must start SetRingtoneService with TYPE_RINGTONE.
		assertTrue(Device.pick(screen, 1, 1));
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra("com.galtevik.dering.keren.terlengkap.SetRingtoneService.RINGTONE_TYPE", -1));
	}
}
