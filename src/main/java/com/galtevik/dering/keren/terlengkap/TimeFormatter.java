package com.galtevik.dering.keren.terlengkap;

/**
 * Formats a time in milliseconds as "m:ss".
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	static String format(int ms) {
		// Negative times show 0:00. For example, 65000 gives 1:05.
		int seconds = Math.max(ms, 0) / 1000;
		return (seconds / 60) + ((seconds % 60) < 10 ? ":0" : ":") + (seconds % 60);
	}
}
