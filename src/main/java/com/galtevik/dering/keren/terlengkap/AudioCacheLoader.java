/*
 * Loads the cache index file named in the FILENAME extra and broadcasts it as LOADED, or as ERROR
 * when reading or parsing throws. The file's bytes are unmarshalled into a Parcel and read back
 * through AudioCacheMap.CREATOR, the reverse of AudioCacheSaver's marshalling. Both broadcasts
 * carry the file name and a map, which is empty on error.
 */
package com.galtevik.dering.keren.terlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the cache index from a file in the app's files folder; a file that does not exist yet is
 * an empty index.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
		Intent broadcast = new Intent("com.galtevik.dering.keren.terlengkap.AudioCacheLoader.broadcast.LOADED");
		File file = getFileStreamPath(fileName);
		AudioCacheMap map = new AudioCacheMap();
		if (file.exists()) {
			Parcel parcel = Parcel.obtain();
			try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
				// The file is read whole into one buffer.
				byte[] bytes = new byte[(int) file.length()];
				in.readFully(bytes);
				parcel.unmarshall(bytes, 0, bytes.length);
				// The position is rewound so that the creator reads from the first byte.
				parcel.setDataPosition(0);
				map = AudioCacheMap.CREATOR.createFromParcel(parcel);
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				broadcast.setAction("com.galtevik.dering.keren.terlengkap.AudioCacheLoader.broadcast.ERROR");
			} finally {
				parcel.recycle();
			}
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.Extras.FILENAME, fileName);
		broadcast.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, map);
		sendBroadcast(broadcast);
	}
}
