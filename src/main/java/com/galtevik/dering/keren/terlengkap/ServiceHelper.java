package com.galtevik.dering.keren.terlengkap;

import android.os.Environment;

final class ServiceHelper {
	private ServiceHelper() {
	}

	/**
	 * The cache lives on external storage, so it needs that storage mounted.
	 */
	static boolean isStorageAvailable() {
		// Read-only mounted storage counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
