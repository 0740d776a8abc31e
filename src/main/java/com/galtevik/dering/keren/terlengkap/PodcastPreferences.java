package com.galtevik.dering.keren.terlengkap;

import android.content.Context;

/**
 * The player preferences of the audio screens.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * Always STREAM. The context is not read.
	 */
	static PlayerType getPlayerType(Context context) {
		return (PlayerType.STREAM);
	}
}
