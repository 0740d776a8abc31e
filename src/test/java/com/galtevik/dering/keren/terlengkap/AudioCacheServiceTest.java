/*
 * Tests the download cache service and AudioCacheMap against a local HTTP server. The server
 * returns fixed bytes as audio/wav for any path, and a small HTML page for paths ending in .html.
 * A receiver registered in setUp turns every cache broadcast into a short event string, so tests
 * can compare ordered event lists. Commands go straight to onStartCommand through start, which
 * then calls Device.run so the work completes before the asserts. The tests cover a download
 * followed by a cache hit, refusal of an HTML reply, deletion, deletion racing service
 * destruction, saving and reloading the index in a new instance, and the map's change listener and
 * path naming.
 */
package com.galtevik.dering.keren.terlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The file a download writes is compared byte for byte with this array.
	 */
	private static final byte[] TONE = { 'R', 'I', 'F', 'F', 1, 2, 3, 4 };

	private final List<String> events = new ArrayList<String>();
	private HttpServer server;
	private Application app;
	private String base;

	@Before
	public void setUp() throws Exception {
		app = Device.boot();
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only the path suffix picks the reply, so any name not ending in .html gets the audio
			// bytes.
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/wav");
			byte[] body = html ? "<html></html>".getBytes() : TONE;
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED" }) {
			filter.addAction("com.galtevik.dering.keren.terlengkap.AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String status = intent.getStringExtra(AudioCacheService.Extras.STATUS);
				// The action keeps only its last segment, with ":status" added when the status
				// extra is present; for example STATUS_CHANGE with QUEUED becomes
				// STATUS_CHANGE:QUEUED, and ALREADY_IN_CACHE with no status stays bare.
				events.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// stop(0) closes the server without waiting, so each test gets a fresh port.
		server.stop(0);
	}

	private void start(AudioCacheService service, String action, String extra, String value) {
		Intent intent = new Intent(action, null, app, AudioCacheService.class);
		intent.putExtra(extra, value);
		// Every call reuses start id 1; Device.run then drains posted work and any services
		// started along the way.
		service.onStartCommand(intent, 0, 1);
		Device.run();
	}

	@Test
	public void downloadKeepsTheFileAndASecondRequestFindsItCached() throws Exception {
		AudioCacheService service = Device.service(AudioCacheService.class);
		start(service, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.Extras.FROM_URI, base + "tone.wav");
		// A first download is expected to pass through queued, downloading and downloaded, in that
		// order.
		assertEquals(List.of("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "STATUS_CHANGE:DOWNLOADED"), events);
		assertArrayEquals(TONE, Files.readAllBytes(new File(service.getPath(base + "tone.wav")).toPath()));

		events.clear();
		start(service, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.Extras.FROM_URI, base + "tone.wav");
		// The second request for the same URL is expected to report READY and ALREADY_IN_CACHE
		// with no new download.
		assertEquals(List.of("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), events);
	}

	@Test
	public void anHtmlReplyIsRefused() {
		AudioCacheService service = Device.service(AudioCacheService.class);
		start(service, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.Extras.FROM_URI, base + "page.html");
		// Only the final event is checked, since status changes may come before the error.
		assertEquals("ERROR", events.get(events.size() - 1));
		assertEquals(CacheState.ERROR, service.getStatus(base + "page.html"));
		assertFalse(new File(service.getPath(base + "page.html")).exists());
	}

	@Test
	public void deleteRemovesTheFile() {
		AudioCacheService service = Device.service(AudioCacheService.class);
		start(service, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.Extras.FROM_URI, base + "tone.wav");
		File file = new File(service.getPath(base + "tone.wav"));
		start(service, AudioCacheService.ACTION_DELETE, AudioCacheService.Extras.FROM_URI, base + "tone.wav");
		assertEquals("DELETED", events.get(events.size() - 1));
		assertFalse(file.exists());
		assertFalse(service.isCached(base + "tone.wav"));
	}

	@Test
	public void aDeleteThatEndsAfterTheServiceIsDestroyedStillRemovesTheFile() {
		// This instance is built outside Device's registry, so destroying it leaves the shared
		// service untouched.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		start(service, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.Extras.FROM_URI, base + "tone.wav");
		File file = new File(service.getPath(base + "tone.wav"));
		// The destroy comes before Device.run, so the test expects the deletion to finish
		// afterwards and still broadcast DELETED.
		assertTrue(service.deleteCache(base + "tone.wav"));
		service.onDestroy();
		Device.run();
		assertEquals("DELETED", events.get(events.size() - 1));
		assertFalse(file.exists());
	}

	@Test
	public void aSavedCacheLoadsIntoANewService() {
		AudioCacheService service = Device.service(AudioCacheService.class);
		start(service, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.Extras.FROM_URI, base + "tone.wav");
		// FILENAME names the index file that the second service loads.
		start(service, AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.Extras.FILENAME, "index.dat");
		assertEquals("SAVED", events.get(events.size() - 1));

		AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		// The fresh instance starts empty, so the later isCached can only come from the loaded
		// index.
		assertFalse(second.contains(base + "tone.wav"));
		start(second, AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.Extras.FILENAME, "index.dat");
		assertEquals("LOADED", events.get(events.size() - 1));
		assertTrue(second.isCached(base + "tone.wav"));
		// The loaded entry is expected to point at the same file the first service wrote.
		assertEquals(service.getPath(base + "tone.wav"), second.getPath(base + "tone.wav"));
	}

	@Test
	public void theMapAddsNewKeysTellsEachChangeOnceAndNamesFilesApart() {
		AudioCacheMap map = new AudioCacheMap();
		List<String> told = new ArrayList<String>();
		map.setListener((key, state) -> told.add(key + ":" + state));
		assertFalse(map.contains("a"));
		assertEquals(CacheState.NONE, map.getStatus("a"));
		map.setStatus("a", CacheState.QUEUED);
		// Setting the same state twice is expected to notify only once.
		map.setStatus("a", CacheState.QUEUED);
		map.setStatus("a", CacheState.DOWNLOADING);
		assertEquals(List.of("a:QUEUED", "a:DOWNLOADING"), told);

		// The two URLs share the file name tone.wav, yet once the first path is recorded with
		// setPath the second must get a different path. Asking again for the first URL returns its
		// recorded path.
		String first = map.generatePath("http://one/x/tone.wav");
		map.setPath("http://one/x/tone.wav", first);
		String second = map.generatePath("http://two/y/tone.wav");
		assertNotEquals(first, second);
		assertEquals(first, map.generatePath("http://one/x/tone.wav"));
	}
}
