package com.galtevik.dering.keren.terlengkap;

/**
 * The state of a cached track; name() is broadcast in the STATUS extra.
 */
public enum CacheState {
	/**
	 * Stored by name in CacheItem parcels, so renaming a constant breaks reading earlier data.
	 */
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
