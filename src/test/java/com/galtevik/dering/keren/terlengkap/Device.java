package com.galtevik.dering.keren.terlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part of the device (not app code): it runs the services that the app starts and
 * binds as Android would, gives every track a duration, mounts external storage, and runs background tasks in turn.
 */
final class Device {
	static final int TRACK_MS = 500;

	private static Application owner;
	private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	private Device() {
	}

	static Application boot() {
		Application app = RuntimeEnvironment.getApplication();
		if (owner != app) {
			owner = app;
			services.clear();
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10));
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
		}
		return (app);
	}

	/**
	 * The running instance of a service, created on first use.
	 */
	static <T extends Service> T service(Class<T> type) {
		boot();
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return type.cast(service);
	}

	/**
	 * Delivers what is posted to the main thread and runs each started service until none is left.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void run() {
		Application app = boot();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class type;
			try {
				type = Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
			} else {
				service(type).onStartCommand(intent, 0, 1);
			}
		}
	}
}
