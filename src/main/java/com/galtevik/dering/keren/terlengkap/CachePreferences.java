package com.galtevik.dering.keren.terlengkap;

/**
 * The cache settings of the audio screens: downloaded files are not kept, and queued downloads
 * are not resumed.
 */
final class CachePreferences {
	/**
	 * Not instantiated; there are only static methods.
	 */
	private CachePreferences() {
	}

	static boolean isCacheEnabled() {
		return (false);
	}

	static boolean isQueueEnabled() {
		return (false);
	}
}
