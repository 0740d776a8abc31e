/*
 * Writes the index from the AUDIO_CACHE extra into the FILENAME file by marshalling it into a
 * Parcel, replacing any earlier contents, then broadcasts SAVED or ERROR with the file name. A
 * missing map or a failed write gives ERROR; AudioCacheLoader reads the file back the same way.
 */
package com.galtevik.dering.keren.terlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache index that AudioCacheService hands it to a file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_AUDIO_CACHE = "com.galtevik.dering.keren.terlengkap.extra.AUDIO_CACHE";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
		AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		// Stays ERROR unless the write finishes.
		String result = "ERROR";
		if (map != null) {
			Parcel parcel = Parcel.obtain();
			try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				map.writeToParcel(parcel, 0);
				out.write(parcel.marshall());
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				parcel.recycle();
			}
		}
		Intent broadcast = new Intent("com.galtevik.dering.keren.terlengkap.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.Extras.FILENAME, fileName);
		sendBroadcast(broadcast);
	}
}
