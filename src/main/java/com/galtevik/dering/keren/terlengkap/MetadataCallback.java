package com.galtevik.dering.keren.terlengkap;

/**
 * Receives the tags of a track on the main thread; metadata is null when they could not be read.
 */
public interface MetadataCallback {
	void onMetadataLoaded(TrackMetadata metadata);
}
