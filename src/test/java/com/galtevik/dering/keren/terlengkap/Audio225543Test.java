/*
 * Robolectric tests of the screen opened as launcher entry 1. Its list is expanded once into
 * Audio225543_playlist.json and read back from that save on later opens. reopenWithStream edits
 * the saved item 2 and opens the screen again. Tests use it to turn that item into a live stream
 * served by Device.statusServer, a local HTTP server for the SHOUTCAST status page. Each status
 * server is stopped in finally, so a failed assert still shuts it down.
 */
package com.galtevik.dering.keren.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Audio225543Test {
	private static final String FILE = "Audio225543_playlist.json";

	private Application app;
	private Audio225543 screen;
	private String[] titles;

	@Before
	public void setUp() {
		screen = Device.open(1);
		app = Device.boot();
		titles = app.getResources().getStringArray(R.array.Audio225543_track_titles);
	}

	// Changes the saved playlist, then opens the screen again, within a day of the save.
	private Audio225543 reopenWithStream(String title, String url) throws IOException {
		// The save is read, item 2's title and url are changed, and the list is written back under
		// the same name, so the next open reads the edit.
		Playlist.PlaylistReader reader = new Playlist.PlaylistReader();
		reader.load(app, FILE);
		Playlist saved = reader.read(app);
		saved.getItem(2).title = title;
		saved.getItem(2).url = url;
		new Playlist.PlaylistReader(saved).save(app, FILE);
		return Device.open(1);
	}

	@Test
	public void theListIsExpandedOnceThenLoadedFromItsSave() throws IOException {
		assertEquals(titles[2], Device.text(Device.row(screen, 2), R.id.row_title));
		assertTrue(app.getFileStreamPath(FILE).exists());
		// Only the title is checked, which shows that the second open read the save rather than
		// expanding again.
		Audio225543 again = reopenWithStream("Saved stream", "http://127.0.0.1:9/live");
		assertEquals("Saved stream", Device.text(Device.row(again, 2), R.id.row_title));
	}

	@Test
	public void aTapPlaysTheTrack() {
		Device.row(screen, 1).performClick();
		Device.run();
		assertEquals(titles[1], Device.text(screen, R.id.track_title));
		assertTrue(Device.service(AudioService.class).isPlaying());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws IOException {
		Device.tags("audio225543_2.wav", "", "Artist 43", "Album 43", "2001");
		Device.pick(screen, 1, 6);
		Device.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The tags give an empty title, so the dialog keeps the list's title while album and year
		// come from the tags.
		assertEquals(titles[1], Device.text(dialog, R.id.title_text));
		assertEquals("Album 43", Device.text(dialog, R.id.album_text));
		assertEquals("2001", Device.text(dialog, R.id.year_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatus() throws IOException {
		// This line parses as 7 current listeners, online 1, peak 20, max 50, unique 5, bitrate 96
		// and title "Morning show".
		HttpServer server = Device.statusServer("<html><body>7,1,20,50,5,96,Morning show</body></html>");
		try {
			Audio225543 again = reopenWithStream("Radio", Device.streamUrl(server));
			Device.pick(again, 2, 6);
			Device.run();
		} finally {
			server.stop(0);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(Device.text(dialog, R.id.title_text).endsWith("Morning show"));
		String status = Device.text(dialog, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
		assertTrue(status.contains(app.getString(R.string.metadata_bitrate, 96)));
	}

	@Test
	public void aStreamWhoseStatusFailsIsNotAskedAgain() throws IOException {
		// No comma-separated status line here, so StreamMetadata.parse returns null and the task
		// reports NOT_A_STATUS_PAGE.
		HttpServer server = Device.statusServer("<html><body>It works!</body></html>");
		try {
			Audio225543 again = reopenWithStream("Radio", Device.streamUrl(server));
			Device.pick(again, 2, 6);
			Device.run();
			assertEquals(Device.streamUrl(server), again.lastBadHtml);
			// The second pick must not reach the server: the request count stays the same and the
			// SHOUTCAST text stays empty.
			int asked = Device.statusRequests.get();
			Device.pick(again, 2, 6);
			Device.run();
			assertEquals(asked, Device.statusRequests.get());
			assertEquals("", again.trackInfoShoutcast);

			// With no info pending, showDialog(3) must end in the unable-to-get-track-info toast.
			again.showDialog(3);
			Device.run();
			assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setAsAlarmSoundStartsTheService() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The pick on row 0 must start SetRingtoneService with TYPE_ALARM.
		assertTrue(Device.pick(screen, 0, 3));
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra("com.galtevik.dering.keren.terlengkap.SetRingtoneService.RINGTONE_TYPE", -1));
	}
}
