/*
 * Reads an asset's title, artist, album and year tags in the background and passes them, or null
 * if reading throws, to the callback. The finally block releases the retriever and closes the
 * descriptor on both outcomes, so the task owns the descriptor it is given.
 */
package com.galtevik.dering.keren.terlengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final MetadataCallback callback;

	public AssetTrackInfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is read; its offset and length pick the asset's bytes out
			// of the file that the descriptor opens.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return (readTags(retriever));
		} catch (RuntimeException e) {
			return (null);
		} finally {
			release(retriever);
			try {
				files[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each tag that the file lacks stays null.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		TrackMetadata metadata = new TrackMetadata();
		metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return (metadata);
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onMetadataLoaded((TrackMetadata) result);
	}
}
