/*
 * Robolectric tests drive the screen that the launcher opens at list position 3, through the
 * Device host helpers. They check that its rows match the resource titles and that the playlist
 * was saved on opening. They check that a tap plays a track and that pause and next update the
 * controls and the shared AudioService. They check that the elapsed-time label follows playback
 * and a seek. They check what the track-info context action shows for a tagged asset, a live
 * stream served from a local HTTP server, and an asset that fails to open. Each action is followed
 * by Device.run so posted main-thread work and started services finish before the asserts.
 */
package com.galtevik.dering.keren.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio225546Test {
	private Application app;
	private Audio225546 screen;
	private String[] titles;

	@Before
	public void setUp() {
		// Device.open boots the device itself, so the boot call below returns the same
		// Application; boot only resets its state when the application instance changes.
		screen = Device.open(3);
		app = Device.boot();
		titles = app.getResources().getStringArray(R.array.Audio225546_track_titles);
	}

	@Test
	public void theManagerExpandsAndSavesTheListThatTheScreenShows() {
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], Device.text(Device.row(screen, i), R.id.row_title));
		}
		// The file exists because opening the screen ran the started manager service inside
		// Device.run.
		assertTrue(app.getFileStreamPath("Audio225546_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio225546_PlaylistManager.readStatus(app));
	}

	@Test
	public void aTapPlaysTheTrackAndPauseAndPlayFollow() {
		// Device.run lets the bound AudioService prepare and post its state before the title label
		// is read.
		Device.row(screen, 1).performClick();
		Device.run();
		assertEquals(titles[1], Device.text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		Device.click(screen, R.id.pause);
		// Device.service returns the single AudioService instance that boot bound for the app, so
		// this is the player the screen controls.
		assertTrue(Device.service(AudioService.class).isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// From index 1, next is expected to move to index 2.
		Device.click(screen, R.id.next);
		assertEquals(titles[2], Device.text(screen, R.id.track_title));
	}

	@Test
	public void theElapsedTimeFollowsPlaybackAndADragSeeks() {
		Device.row(screen, 0).performClick();
		Device.run();
		// The simulated clock moves 1100 ms into a 2500 ms track, and the label shows whole
		// seconds, so it reads 0:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("0:01", Device.text(screen, R.id.time_current));
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag to 2000 ms would call it,
		// so the service should seek and the label should read 0:02.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		Device.run();
		assertTrue(Device.service(AudioService.class).getPosition() >= 2000);
		assertEquals("0:02", Device.text(screen, R.id.time_current));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws IOException {
		// The title tag is empty, so the dialog is expected to fall back to the resource title
		// titles[1]. The description comes from the playlist, not from the tags.
		Device.tags("audio225546_2.wav", "", "Artist 46", "Album 46", "1946");
		Device.pick(screen, 1, 6);
		Device.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(titles[1], Device.text(dialog, R.id.title_text));
		assertEquals("1946", Device.text(dialog, R.id.year_text));
		assertEquals("A 415 Hz sine tone.", Device.text(dialog, R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusAndAFailureIsRemembered() throws IOException {
		// The server answers any path with this page, and item 2 is pointed at its /live URL.
		HttpServer server = Device.statusServer("<html><body>4,1,9,99,3,192,Jazz, live</body></html>");
		Playlist playlist = Device.service(AudioService.class).getPlaylist();
		playlist.getItem(2).url = Device.streamUrl(server);
		try {
			Device.pick(screen, 2, 6);
			Device.run();
		} finally {
			server.stop(0);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(Device.text(dialog, R.id.title_text).endsWith("Jazz, live"));
		assertTrue(Device.text(dialog, R.id.shoutcast_text).contains(app.getString(R.string.metadata_max_listeners, 99)));
		// The host prepares a managed dialog only when it creates it; Android prepares it at each show.
		screen.removeDialog(2);

		Device.pick(screen, 2, 6);
		Device.run();
		// Because the stopped server cannot answer, the screen is expected to record the stream
		// URL in lastBadHtml and hide the status line.
		assertEquals(playlist.getItem(2).url, screen.lastBadHtml);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void anAssetThatDoesNotOpenShowsItsOwnInfoAndNothingPendingShowsTheFailureToast() {
		// The asset cannot open, yet the dialog still takes its title from the resources and hides
		// the artist line.
		Device.service(AudioService.class).getPlaylist().getItem(0).url = "missing.wav";
		Device.pick(screen, 0, 6);
		Device.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(titles[0], Device.text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

		// Showing dialog 3 directly, with no lookup pending, is expected to produce the failure
		// toast.
		screen.showDialog(3);
		Device.run();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
