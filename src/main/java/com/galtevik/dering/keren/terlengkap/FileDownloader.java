/*
 * A CANCEL intent is handled twice. First, onStartCommand on the main thread stores its FROM_URI
 * at once, so the running copy loop, which compares it before each read, stops. Then the queued
 * CANCEL intent reaches onHandleIntent and is skipped. Data goes to TO_PATH plus ".tmp" and is
 * renamed to TO_PATH only when complete, so the target never holds a partial file. Any failure
 * deletes the temporary file and sends ERROR with the uri and the cause.
 */
package com.galtevik.dering.keren.terlengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. Its CANCEL action stops the running download.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.galtevik.dering.keren.terlengkap.FileDownloader.";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * This is volatile because it is written on the main thread and read by the worker thread
	 * inside the copy loop.
	 */
	private volatile String cancelUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelUri = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
		String toPath = intent.getStringExtra(AudioCacheService.Extras.TO_PATH);
		boolean autoplay = intent.getBooleanExtra(AudioCacheService.Extras.AUTOPLAY, false);
		ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.Extras.UNACCEPTABLE_MIME_TYPES);
		File target = new File(toPath);
		File temp = new File(toPath + ".tmp");
		Intent result = newBroadcast("DOWNLOADING", fromUri, toPath);
		sendBroadcast(result);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(AudioCacheService.Extras.ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				int code = connection.getResponseCode();
				String type = connection.getContentType();
				// Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg".
				// A missing header becomes the empty string.
				type = type != null ? type.split(";")[0].trim() : "";
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code);
				}
				if ((refused != null) && refused.contains(type)) {
					throw new IOException("Unacceptable content type " + type);
				}
				target.getParentFile().mkdirs();
				boolean cancelled = false;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
					byte[] buffer = new byte[8192];
					int count;
					// Cancellation is checked before each 8192-byte read, so a cancel takes effect
					// before the next buffer. cancelled stays false when the stream ends first.
					while (!(cancelled = fromUri.equals(cancelUri)) && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				}
				if (cancelled) {
					temp.delete();
					result = newBroadcast("CANCELLED", fromUri, toPath);
				} else if (temp.renameTo(target)) {
					result = newBroadcast("DOWNLOADED", fromUri, toPath).putExtra(AudioCacheService.Extras.AUTOPLAY, autoplay);
				} else {
					throw new IOException("Unable to write " + toPath);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			temp.delete();
			result = newBroadcast("ERROR", fromUri, toPath).putExtra(AudioCacheService.Extras.ERROR_MESSAGE, fromUri + ": " + e.getMessage());
		}
		// This is cleared after every request, so a cancel meant for one download does not stop a
		// later download of the same uri.
		cancelUri = null;
		sendBroadcast(result);
	}

	private static Intent newBroadcast(String name, String fromUri, String toPath) {
		Intent broadcast = new Intent(PREFIX + "broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.Extras.FROM_URI, fromUri);
		broadcast.putExtra(AudioCacheService.Extras.TO_PATH, toPath);
		return (broadcast);
	}
}
