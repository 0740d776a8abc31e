/*
 * Robolectric tests that start SetRingtoneService and judge it by the broadcasts it sends and the
 * system default it leaves. setUp records the suffix of each RINGTONE_SET or ERROR broadcast, so a
 * test can assert the exact sequence of outcomes. A found asset must land as a file in the public
 * folder for its sound type and become that type's default, while a missing asset must give only
 * ERROR, create no file and leave the default as it was.
 */
package com.galtevik.dering.keren.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Shared prefix of the service's actions and extras; onReceive strips it, so events holds
	 * short names such as RINGTONE_SET.
	 */
	private static final String P = "com.galtevik.dering.keren.terlengkap.SetRingtoneService.";

	private final List<String> events = new ArrayList<String>();
	private Application app;

	@Before
	public void setUp() {
		app = Device.boot();
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// A filter matches only if it lists every category the intent carries, so this also admits
		// broadcasts sent with CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent.getAction().substring(P.length()));
			}
		}, filter);
	}

	// As setAsSound starts it.
	private void set(String url, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", new AudioItem(url, "Tone", "", AudioItem.TrackType.ASSET));
		// The cast picks the String overload of putExtra, which a bare null would leave ambiguous.
		intent.putExtra(P + "AUDIO_FOLDER", (String) null);
		intent.putExtra(P + "RINGTONE_TYPE", type);
		app.startService(intent);
		Device.run();
	}

	private void assertSet(int type, String directory) {
		set("audio225542_2.wav", type);
		assertEquals(List.of("RINGTONE_SET"), events);
		// Resolves the new default's content Uri to its DATA path, so the test can check both the
		// folder and the size of the copied file.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (Cursor cursor = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			File file = new File(cursor.getString(0));
			assertEquals(directory, file.getParentFile().getName());
			assertEquals(4044, file.length());
		}
	}

	@Test
	public void anAssetBecomesTheRingtone() {
		assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
	}

	@Test
	public void anAssetBecomesTheAlarmSound() {
		assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
	}

	@Test
	public void aMissingAssetIsAnErrorAndKeepsTheDefault() {
		// Read before the call, so the test can show the failed copy leaves this default
		// untouched.
		Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		set("missing.wav", RingtoneManager.TYPE_RINGTONE);
		assertEquals(List.of("ERROR"), events);
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "missing.wav").exists());
	}
}
