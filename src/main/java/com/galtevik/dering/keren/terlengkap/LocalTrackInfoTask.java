/*
 * Reads a track's tags off the main thread through MediaMetadataRetriever; only urls[0] is read.
 * The retriever goes to AssetTrackInfoTask.readTags, whose result reaches the callback. Any
 * RuntimeException gives the callback null, and the retriever is released in every case.
 */
package com.galtevik.dering.keren.terlengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not bundled, from its url.
 */
public class LocalTrackInfoTask extends TrackInfoTask<String> {
	private final MetadataCallback callback;

	public LocalTrackInfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return (AssetTrackInfoTask.readTags(retriever));
		} catch (RuntimeException e) {
			return (null);
		} finally {
			AssetTrackInfoTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onMetadataLoaded((TrackMetadata) result);
	}
}
