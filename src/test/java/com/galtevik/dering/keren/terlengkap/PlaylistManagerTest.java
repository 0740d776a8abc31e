/*
 * Tests the per-screen PlaylistManager IntentService classes. Each class prefixes its actions and
 * broadcasts with its screen name, while the extra keys are shared by all screens. listen
 * registers a receiver for one screen's five broadcasts. handle builds an action intent with typed
 * extras, runs it through Robolectric's IntentService controller, then idles the main looper to
 * deliver the broadcasts. Each manager class keeps a static current playlist that the tests set
 * and read directly. The tests cover loading fresh, stale and missing files; expanding resource
 * arrays then saving and reloading; saving with and without a current playlist; and a cancel that
 * arrives before a load runs.
 */
package com.galtevik.dering.keren.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String P = "com.galtevik.dering.keren.terlengkap.";
	/**
	 * Extra keys carry no screen name, unlike actions and broadcasts.
	 */
	private static final String EXTRA = P + "PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	private void listen(String screen) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * The extras come in key, value pairs, and the runtime type of each value picks the putExtra
	 * overload; any value that is not a Long, Integer or Boolean is cast to String.
	 */
	private <T extends IntentService> T handle(Class<T> manager, String screen, String action, Object... extras) {
		Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager);
		for (int i = 0; i < extras.length; i += 2) {
			String key = EXTRA + extras[i];
			Object value = extras[i + 1];
			if (value instanceof Long) {
				intent.putExtra(key, (Long) value);
			} else if (value instanceof Integer) {
				intent.putExtra(key, (Integer) value);
			} else if (value instanceof Boolean) {
				intent.putExtra(key, (Boolean) value);
			} else {
				intent.putExtra(key, (String) value);
			}
		}
		T service = Robolectric.buildIntentService(manager, intent).create().handleIntent().get();
		// Broadcasts sent while the intent is handled are delivered only when the main looper
		// idles.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	private String last() {
		String action = broadcasts.get(broadcasts.size() - 1).getAction();
		return action.substring(action.lastIndexOf('.') + 1);
	}

	private static Playlist threeTracks() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
		// The third track's type is stream, which the load test expects to come back as
		// LIVE_STREAM.
		return builder.addTracks(new String[] { "a.wav", "b.wav", "c.wav" }, new String[] { "A", "B", "C" }, new String[] { "", "", "" },
				new String[] { "asset", "url", "stream" }).build();
	}

	/**
	 * Rewrites savedAtMillis to now minus ageMillis, so the file looks that old to a later load.
	 */
	private void saveAged(String fileName, long ageMillis) throws Exception {
		new Playlist.PlaylistReader(threeTracks()).save(app, fileName);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(fileName).toPath()), StandardCharsets.UTF_8));
		json.put("savedAtMillis", System.currentTimeMillis() - ageMillis);
		try (FileOutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void loadTakesAFreshFileRefusesAStaleOneAndReportsAMissingOne() throws Exception {
		listen("Audio225542");
		// A file one hour old (3600000 ms) is expected to load, while one 25 hours old (90000000
		// ms) is refused as STALE.
		saveAged("fresh.json", 3600000L);
		handle(Audio225542_PlaylistManager.class, "Audio225542", "LOAD", "FILENAME", "fresh.json");
		assertEquals("PLAYLIST_LOADED", last());
		assertEquals("list", Audio225542_PlaylistManager.getCurrentPlaylist().id);
		assertEquals("B", Audio225542_PlaylistManager.getCurrentPlaylist().getItem(1).title);
		assertEquals(AudioItem.TrackType.LIVE_STREAM, Audio225542_PlaylistManager.getCurrentPlaylist().getItem(2).source);

		saveAged("stale.json", 90000000L);
		handle(Audio225542_PlaylistManager.class, "Audio225542", "LOAD", "FILENAME", "stale.json");
		assertEquals("PLAYLIST_NOT_LOADED", last());
		assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));

		// A missing file is expected to report NOT_FOUND both in the broadcast and in the status
		// that readStatus returns.
		handle(Audio225542_PlaylistManager.class, "Audio225542", "LOAD", "FILENAME", "missing.json");
		assertEquals("NOT_FOUND", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio225542_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandBuildsTheArraysInOrderAndSavesWhatALaterLoadReads() {
		listen("Audio225543");
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
		// The seed id is checked again after expand, save and load, to show it survives the round
		// trip.
		seed.playlistId = "Audio225543/list";
		Audio225543_PlaylistManager.setCurrentPlaylist(seed.build());
		// Resource ids go in as Integer and the save flag as Boolean, which selects their putExtra
		// overloads in handle.
		handle(Audio225543_PlaylistManager.class, "Audio225543", "EXPAND", "FILES_RES_ID", R.array.Audio225543_track_files, "TITLES_RES_ID",
				R.array.Audio225543_track_titles, "DESCRIPTIONS_RES_ID", R.array.Audio225543_track_descriptions, "TRACK_TYPES_RES_ID",
				R.array.Audio225543_track_types, "FILENAME", "expanded.json", "SAVE_AFTER_EXPANDING", true);
		// With SAVE_AFTER_EXPANDING set, PLAYLIST_EXPANDED is expected first and PLAYLIST_SAVED
		// last.
		assertEquals("PLAYLIST_SAVED", last());
		assertEquals(P + "Audio225543.PlaylistManager.broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		Playlist expanded = Audio225543_PlaylistManager.getCurrentPlaylist();
		String[] titles = app.getResources().getStringArray(R.array.Audio225543_track_titles);
		assertEquals(titles.length, expanded.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], expanded.getItem(i).title);
		}

		// Clearing the current playlist means whatever is read afterwards can only come from the
		// saved file.
		Audio225543_PlaylistManager.setCurrentPlaylist(null);
		handle(Audio225543_PlaylistManager.class, "Audio225543", "LOAD", "FILENAME", "expanded.json");
		Playlist loaded = Audio225543_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio225543/list", loaded.id);
		assertEquals(true, loaded.hasSameOrder(expanded));
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() {
		listen("Audio225544");
		Audio225544_PlaylistManager.setCurrentPlaylist(threeTracks());
		handle(Audio225544_PlaylistManager.class, "Audio225544", "SAVE", "FILENAME", "saved.json");
		assertEquals("PLAYLIST_SAVED", last());
		assertEquals(true, app.getFileStreamPath("saved.json").exists());

		Audio225544_PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist, a save is expected to fail with ERROR and the status
		// ERROR_SAVING.
		handle(Audio225544_PlaylistManager.class, "Audio225544", "SAVE", "FILENAME", "none.json");
		assertEquals("ERROR", last());
		assertEquals("ERROR_SAVING", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelDuringALoadEndsItCancelled() throws Exception {
		listen("Audio225549");
		saveAged("list.json", 0L);
		Intent cancel = new Intent(P + "Audio225549.PlaylistManager.action.CANCEL", null, app, Audio225549_PlaylistManager.class);
		Intent load = new Intent(P + "Audio225549.PlaylistManager.action.LOAD", null, app, Audio225549_PlaylistManager.class);
		load.putExtra(EXTRA + "FILENAME", "list.json");
		// The current playlist starts as null, so assertNull shows that the cancelled load set
		// nothing.
		Audio225549_PlaylistManager.setCurrentPlaylist(null);
		// The service is created but not yet run: the cancel is delivered through onStartCommand
		// first, then the load intent is handled, and it is expected to end with
		// CANCELLED_LOADING.
		IntentServiceController<Audio225549_PlaylistManager> manager = Robolectric.buildIntentService(Audio225549_PlaylistManager.class, load).create();
		manager.get().onStartCommand(cancel, 0, 1);
		manager.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CANCELLED_LOADING", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio225549_PlaylistManager.getCurrentPlaylist());
	}
}
