/*
 * Robolectric tests for the screen that the launcher opens at list position 4. They check the list
 * rows and tap-to-play, a track-info dialog that uses the title tag, and the status text of a live
 * stream appended to the playlist and served locally. They also check the failure toast when
 * nothing was looked up, and that the context-menu item in group 4 starts a send intent.
 * Device.pick long-presses a row and picks the item of the given group, and Device.run lets the
 * app answer.
 */
package com.galtevik.dering.keren.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Audio225549Test {
	private Application app;
	private Audio225549 screen;
	private String[] titles;

	@Before
	public void setUp() {
		screen = Device.open(4);
		app = Device.boot();
		titles = app.getResources().getStringArray(R.array.Audio225549_track_titles);
	}

	@Test
	public void theListShowsItsTracksAndATapPlaysOne() {
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], Device.text(Device.row(screen, i), R.id.row_title));
		}
		Device.row(screen, 2).performClick();
		Device.run();
		assertEquals(titles[2], Device.text(screen, R.id.track_title));
		assertTrue(Device.service(AudioService.class).isPlaying());
	}

	@Test
	public void trackInfoOfAnAssetPrefersTheTagsTitle() throws IOException {
		// A non-empty title tag is expected to win over the resource title, unlike the empty tag
		// in the Audio225546 screen test.
		Device.tags("audio225549_1.wav", "Tagged D4", "Artist 49", "", "");
		Device.pick(screen, 0, 6);
		Device.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Tagged D4", Device.text(dialog, R.id.title_text));
		assertEquals("Artist 49", Device.text(dialog, R.id.artist_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatus() throws IOException {
		HttpServer server = Device.statusServer("<html><body>1,0,1,10,1,48,Night</body></html>");
		try {
			Playlist playlist = Device.service(AudioService.class).getPlaylist();
			// The new stream item is appended to the items list, so it is picked at size() - 1.
			playlist.items.add(new AudioItem(Device.streamUrl(server), "Radio", "", AudioItem.TrackType.LIVE_STREAM));
			Device.pick(screen, playlist.size() - 1, 6);
			Device.run();
		} finally {
			server.stop(0);
		}
		String status = Device.text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text);
		// The status text is the assert message, so a failure prints what the dialog actually
		// showed.
		assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_offline)));
	}

	@Test
	public void theFailureToastClosesAnEmptyLookup() {
		screen.showDialog(3);
		Device.run();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareATrackFromItsContextMenu() {
		// pick returns the result of onContextItemSelected, so true means the screen handled the
		// share item.
		assertTrue(Device.pick(screen, 1, 4));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the listening_to string filled with the row's title.
		assertEquals(app.getString(R.string.listening_to, titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
