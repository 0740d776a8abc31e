/*
 * Handles each request on the IntentService's worker thread. It reads the track, its asset folder
 * and a RingtoneManager type from extras named under PREFIX, then picks the public directory for
 * that type and builds the MediaStore columns. It then inserts the row, copies the track's bytes
 * into it and makes the new uri the type's default. An IOException or RuntimeException undoes the
 * row and the file reached so far and swaps the reply for ERROR; a reply is broadcast in both
 * cases.
 */
package com.galtevik.dering.keren.terlengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public folder of its sound type, registers it with MediaStore and makes
 * it the default ringtone, notification or alarm sound. Broadcasts RINGTONE_SET, or ERROR with a
 * message and the default left as it was.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.galtevik.dering.keren.terlengkap.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type extra this is TYPE_RINGTONE, so the file goes to the Ringtones directory
		// and IS_RINGTONE is true.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		ContentResolver resolver = getContentResolver();
		Uri uri = null;
		File file = null;
		try {
			// Any type other than alarm or notification falls to the ringtones directory.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The name is the url's last path segment; for example, "sounds/bell.mp3" gives
			// "bell.mp3". Its extension picks the MIME type, and audio/mpeg is used when the
			// extension is unknown.
			String name = Uri.parse(item.url).getLastPathSegment();
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// Only the flag matching type is set; a type outside the three known ones sets none,
			// though its file still goes to Ringtones.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// From Android 10 on, MediaStore places the file itself; before, the app writes it.
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// Makes the public directory if it is missing; the file itself is created by the
				// FileOutputStream below.
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}
			// An asset is opened from folder/url when a non-empty folder is given, else from url
			// alone; any other track is read from its url. The source is opened before the insert,
			// so a track that cannot be opened leaves no MediaStore row behind.
			try (InputStream in = item.isAsset() ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
					: new URL(item.url).openStream()) {
				// Before Android 10 the row goes to the content uri for the file's path; from
				// Android 10 on, it goes to the external audio collection.
				uri = resolver.insert(file != null ? MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()) : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException("MediaStore did not take " + name);
				}
				// The bytes go to the file that the DATA column names, or through the resolver
				// into the file MediaStore placed.
				try (OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri)) {
					byte[] buffer = new byte[8192];
					for (int count; (count = in.read(buffer)) != -1;) {
						out.write(buffer, 0, count);
					}
				}
			}
			// Reached only after the copy has finished, so the default is never set to a file that
			// failed to copy.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			// uri and file are still null when the failure came before they were set, so cleanup
			// touches only what was reached.
			if (uri != null) {
				resolver.delete(uri, null, null);
			}
			if (file != null) {
				file.delete();
			}
			result = new Intent(PREFIX + "ERROR");
			// For example, "Bell: MediaStore did not take bell.mp3"; a null item gives the
			// exception's message alone.
			result.putExtra(PREFIX + "ERROR_MESSAGE", (item != null ? item.title + ": " : "") + e.getMessage());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}
}
