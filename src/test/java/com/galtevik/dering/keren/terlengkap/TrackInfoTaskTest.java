/*
 * Robolectric tests of two metadata tasks: AssetTrackInfoTask, which reads the tags of an asset
 * file, and StreamMetadataTask, which fetches a live stream's status page and reports parsed
 * figures or a failure code. The results and failures lists collect what the callbacks receive.
 * status runs the stream task against a local HTTP server that serves a given page, then returns
 * the single result.
 */
package com.galtevik.dering.keren.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private final List<Object> results = new ArrayList<Object>();
	private final List<String> failures = new ArrayList<String>();

	/**
	 * Failures are kept as "url code" strings, so a test can check both which address failed and
	 * the code given.
	 */
	private final StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
		@Override
		public void onMetadataReady(StreamMetadata metadata) {
			results.add(metadata);
		}

		@Override
		public void onStatus(String url, int code) {
			failures.add(url + " " + code);
		}
	};

	private StreamMetadata status(String page) throws Exception {
		HttpServer server = Device.statusServer(page);
		try {
			new StreamMetadataTask(listener).execute(Device.streamUrl(server));
			Device.run();
		} finally {
			// Stopped in finally so a failing run does not leave the server listening into later
			// tests.
			server.stop(0);
		}
		// Exactly one result is required even on failure, since the failure tests expect
		// StreamMetadata.empty() to be delivered as well.
		assertEquals(1, results.size());
		return (StreamMetadata) results.get(0);
	}

	@Test
	public void theTagsOfAnAssetReachTheCallback() throws Exception {
		Device.tags("audio225542_1.wav", "Tone", "Artist", "Album", "2024");
		new AssetTrackInfoTask(results::add).execute(Device.boot().getAssets().openFd("audio225542_1.wav"));
		Device.run();
		TrackMetadata metadata = (TrackMetadata) results.get(0);
		assertEquals(List.of("Tone", "Artist", "Album", "2024"), List.of(metadata.title, metadata.artist, metadata.album, metadata.year));
	}

	@Test
	public void aFileWithoutTagsGivesEmptyFields() throws Exception {
		new AssetTrackInfoTask(results::add).execute(Device.boot().getAssets().openFd("audio225542_3.wav"));
		Device.run();
		assertNull(((TrackMetadata) results.get(0)).title);
	}

	@Test
	public void aLiveStreamsStatusPageIsParsed() throws Exception {
		// Fields map in page order as current 12, online 1, peak 40, max 100, unique 9 and bitrate
		// 128, with the rest as the title.
		StreamMetadata metadata = status("<html><body>12,1,40,100,9,128,Artist - Song</body></html>");
		assertEquals(List.of(1, 12, 9, 40, 100, 128), List.of(metadata.online, metadata.currentListeners, metadata.uniqueListeners,
				metadata.peakListeners, metadata.maxListeners, metadata.bitrate));
		assertEquals("Artist - Song", metadata.getStreamTitle());
		assertEquals(List.of(), failures);
	}

	@Test
	public void aTitleMayHoldCommasAndAStreamMayBeOffline() throws Exception {
		// Everything after the sixth comma stays in the title, so "One, Two, Three" survives
		// whole; 0 in the second field means offline.
		StreamMetadata metadata = status("<html><body>0,0,3,100,0,64,One, Two, Three</body></html>");
		assertEquals(0, metadata.online);
		assertEquals("One, Two, Three", metadata.getStreamTitle());
	}

	@Test
	public void anOrdinaryPageIsAFailure() throws Exception {
		// assertSame needs the shared empty instance, not just an empty object; a page without a
		// status line is reported with code -1.
		assertSame(StreamMetadata.empty(), status("<html><body>Welcome</body></html>"));
		assertEquals(1, failures.size());
		assertEquals(true, failures.get(0).endsWith("/live -1"));
	}

	@Test
	public void aServerThatDoesNotAnswerIsAFailure() throws Exception {
		// Stopping the server before the request leaves the URL unreachable, which the task
		// reports as code -3 while still delivering the empty result.
		HttpServer server = Device.statusServer("");
		String url = Device.streamUrl(server);
		server.stop(0);
		new StreamMetadataTask(listener).execute(url);
		Device.run();
		assertEquals(List.of(StreamMetadata.empty()), results);
		assertEquals(List.of(url + " -3"), failures);
	}
}
