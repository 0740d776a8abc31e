/*
 * Robolectric tests of the screen opened as launcher entry 0, driven through the Device helper.
 * Each test acts on rows, buttons, menus or context-menu picks, then runs pending work with
 * Device.run. It then checks the views, the AudioService, the saved preferences, started services
 * or dialogs. Expected titles come from the screen's own string array, so the checks follow the
 * resources. A playback check first taps a row and runs the queued work before it reads the
 * transport views.
 */
package com.galtevik.dering.keren.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio225542Test {
	private static final String P = "com.galtevik.dering.keren.terlengkap.";

	private Application app;
	private Audio225542 screen;
	private String[] titles;

	@Before
	public void setUp() {
		screen = Device.open(0);
		// app is used for strings, preferences and the shadows that record started services and
		// permissions.
		app = Device.boot();
		titles = app.getResources().getStringArray(R.array.Audio225542_track_titles);
	}

	private int visibility(int id) {
		return (screen.findViewById(id).getVisibility());
	}

	@Test
	public void theScreenListsTheTracksOfItsArrays() {
		assertEquals(app.getString(R.string.Audio225542_activity_title), screen.getTitle().toString());
		// The recycler's first child is a ListView here, so the row count is read from its
		// adapter.
		ListView list = (ListView) ((android.view.ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], Device.text(Device.row(screen, i), R.id.row_title));
		}
	}

	@Test
	public void aTapPlaysTheTrackAndPauseAndPlayFollow() {
		Device.row(screen, 1).performClick();
		// Device.run follows the tap so the work it started has run before any view is read.
		Device.run();
		assertEquals(titles[1], Device.text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
		// TimeFormatter gives "0:02" for any duration from 2000 to 2999 ms.
		assertEquals("0:02", Device.text(screen, R.id.time_total));
		// Row 1 is current and not stopped, so PlaylistAdapter shows its state icon.
		assertEquals(View.VISIBLE, Device.row(screen, 1).findViewById(R.id.row_state).getVisibility());

		Device.click(screen, R.id.pause);
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertTrue(Device.service(AudioService.class).isPaused());
		Device.click(screen, R.id.play);
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertTrue(Device.service(AudioService.class).isPlaying());
	}

	@Test
	public void playAfterReopeningTheScreenResumesThePausedTrack() {
		Device.row(screen, 1).performClick();
		Device.run();
		// Advancing the main looper 1.2 s lets playback move on, so the pause falls mid-track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		Device.click(screen, R.id.pause);
		AudioService service = Device.service(AudioService.class);
		int paused = service.getPosition();
		// Play is pressed on a newly opened copy of the screen; the service must resume, so its
		// position never falls below the paused one.
		Device.click(Device.open(0), R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() >= paused);
	}

	@Test
	public void nextAndPreviousChangeTheTrack() {
		Device.row(screen, 0).performClick();
		Device.run();
		Device.click(screen, R.id.next);
		assertEquals(titles[1], Device.text(screen, R.id.track_title));
		Device.click(screen, R.id.prev);
		assertEquals(titles[0], Device.text(screen, R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatButtonsChangeTheMode() {
		Device.click(screen, R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Shuffle is stored by name under PLAYLIST_MODE in the AudioActivity preferences.
		assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
		Device.click(screen, R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// The first repeat press repeats the current song; the second must store ALL_TRACKS.
		Device.click(screen, R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
	}

	@Test
	public void shareSendsTheTrackThatIsPlaying() {
		Device.row(screen, 1).performClick();
		Device.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text names titles[1], the track playing, not the first row.
		assertEquals(app.getString(R.string.listening_to, titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
		// The tags are given for the asset before the pick, and the dialog must show them.
		Device.tags("audio225542_1.wav", "Tag title", "Tag artist", "Tag album", "1999");
		assertTrue(Device.pick(screen, 0, 6));
		Device.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tag title", Device.text(dialog, R.id.title_text));
		assertEquals("Tag artist", Device.text(dialog, R.id.artist_text));
		assertEquals("1999", Device.text(dialog, R.id.year_text));
		// An asset is not a stream, so the SHOUTCAST status view stays hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setAsNotificationSoundStartsTheService() {
		// Both permissions are granted first, and the pick must report itself handled.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(Device.pick(screen, 2, 2));
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals(titles[2], ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
		assertTrue(intent.hasExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void refreshStartsTheManagersExpand() {
		shadowOf(screen).clickMenuItem(R.id.refresh);
		Intent intent = shadowOf(app).getNextStartedService();
		// Refresh must start the manager's EXPAND action for this screen's files array and ask it
		// to save the result.
		assertEquals(P + "Audio225542.PlaylistManager.action.EXPAND", intent.getAction());
		assertEquals(R.array.Audio225542_track_files, intent.getIntExtra(P + "PlaylistManager.extra.FILES_RES_ID", 0));
		assertTrue(intent.getBooleanExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	}

	@Test
	public void broadcastsOfAServiceThatPlaysAnotherListAreIgnored() {
		AudioService service = Device.service(AudioService.class);
		// A service playing another list must leave this screen alone: no pause button and no
		// track from that list.
		Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[] { "audio225544_1.wav" }, new String[] { "Other" }, null, null).build();
		service.setPlaylist(other);
		// onStartCommand is called directly with the service's play action and track 0.
		service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
		Device.run();
		assertTrue(service.isPlaying());
		assertEquals(View.GONE, visibility(R.id.pause));
		assertFalse(Device.text(screen, R.id.track_title).contains("Other"));
	}

	@Test
	public void aSavedStateRestoresTheTrackInfoDialog() throws Exception {
		Device.tags("audio225542_2.wav", "Kept title", "", "", "");
		Device.pick(screen, 1, 6);
		Device.run();
		android.os.Bundle state = new android.os.Bundle();
		// The state is saved with the dialog open, and a new activity is set up from that bundle.
		screen.onSaveInstanceState(state);
		Audio225542 restored = org.robolectric.Robolectric.buildActivity(Audio225542.class).setup(state).get();
		Device.run();
		// The restored screen must show the dialog again with the title taken from the tags.
		assertTrue(restored.showingTrackInfo);
		assertEquals("Kept title", restored.trackInfoTitle);
	}
}
