package com.galtevik.dering.keren.terlengkap;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTCAST status page, the stream's scheme, host and port with the path
 * /7.html.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {
	/**
	 * The status codes onStatus reports beside HTTP's own: the server answered with no status
	 * line, or it did not answer.
	 */
	static final int NOT_A_STATUS_PAGE = -1;
	static final int NO_ANSWER = -3;

	public interface Listener {
		/**
		 * Called exactly once, with StreamMetadata.empty() when the status could not be read.
		 */
		void onMetadataReady(StreamMetadata metadata);

		/**
		 * Reports why the status page of the stream at url could not be read.
		 */
		default void onStatus(String url, int code) {
		}
	}

	private final Listener listener;
	private String url;
	private int code;

	public StreamMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... streamUrls) {
		// Only the first url is read.
		url = streamUrls[0];
		Uri stream = Uri.parse(url);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// SHOUTCAST servers answer a browser with the page and anything else with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				code = connection.getResponseCode();
				// Any other HTTP code is reported through onStatus as it is.
				if (code != HttpURLConnection.HTTP_OK) {
					return (null);
				}
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[4096];
					// The size is checked before each read, so the body can grow to 65535 + 4096 =
					// 69631 bytes.
					for (int count; (body.size() < 65536) && (count = in.read(buffer)) != -1;) {
						body.write(buffer, 0, count);
					}
				}
				// fromHtml strips the tags, leaving the bare status line.
				StreamMetadata metadata = StreamMetadata.parse(Html.fromHtml(body.toString("UTF-8")).toString());
				code = metadata != null ? code : NOT_A_STATUS_PAGE;
				return (metadata);
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			// Covers a malformed url as well as a failed connection or read.
			code = NO_ANSWER;
			return (null);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// onStatus always comes before onMetadataReady. onMetadataReady runs in both branches.
		if (result == null) {
			listener.onStatus(url, code);
			listener.onMetadataReady(StreamMetadata.empty());
		} else {
			listener.onMetadataReady((StreamMetadata) result);
		}
	}
}
