package com.galtevik.dering.keren.terlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part of the device (not app code): it runs the services that the app starts and
 * binds as Android would, gives every track a duration, mounts external storage, and runs background tasks in turn.
 */
final class Device {
	/**
	 * The length every track gets from the shadow media player, with no preparation delay.
	 */
	static final int TRACK_MS = 2500;
	/**
	 * Counts requests to every status server; boot() never resets it.
	 */
	static final AtomicInteger statusRequests = new AtomicInteger();

	private static Application owner;
	private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	private Device() {
	}

	static Application boot() {
		Application app = RuntimeEnvironment.getApplication();
		// Setup runs once per application; a new application drops the services and shadow
		// settings kept for the last one.
		if (owner != app) {
			owner = app;
			services.clear();
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
			// Background tasks run at once on the calling thread, so their results are in place
			// when the call returns.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// The retriever knows a bundled file by the file and offset that its descriptor opens.
			DataSource.setFileDescriptorTransform((fd, offset) -> {
				try {
					Field number = FileDescriptor.class.getDeclaredField("fd");
					number.setAccessible(true);
					// On Linux, /proc/self/fd gives the path behind a descriptor; with the offset
					// added, one bundled file keeps one key each time it is opened.
					return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))) + "@" + offset;
				} catch (ReflectiveOperationException | IOException e) {
					throw new IllegalStateException(e);
				}
			});
			// Binding to AudioService hands out the binder of the shared instance, so screens and
			// tests drive one service.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
		}
		return (app);
	}

	/**
	 * Starts the app at its launcher and opens the screen listed at position, as a tap would.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(int position) {
		boot();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcher.getListView();
		list.performItemClick(null, position, position);
		// The screen is built from the launcher's own intent, so its extras reach it.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		T activity;
		try {
			activity = (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		run();
		return (activity);
	}

	/**
	 * The row of a screen's track list at position, as the list shows it.
	 */
	static View row(Activity screen, int position) {
		// The track list is the first child of the recycler view.
		ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
		// With no view to reuse, the adapter builds a fresh row rather than returning the one on
		// screen.
		return (list.getAdapter().getView(position, null, list));
	}

	/**
	 * Long-presses a row and picks the item of the given group from its context menu; run() lets
	 * the device answer.
	 */
	static boolean pick(Activity screen, int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// The first item in the group is picked; false means no item has that group.
			if (menu.getItem(i).getGroupId() == group) {
				return (screen.onContextItemSelected(menu.getItem(i)));
			}
		}
		return (false);
	}

	/**
	 * The text of a TextView below root, in a dialog or on a screen.
	 */
	static String text(View root, int id) {
		return (((TextView) root.findViewById(id)).getText().toString());
	}

	static String text(Dialog dialog, int id) {
		return (text(dialog.getWindow().getDecorView(), id));
	}

	static String text(Activity screen, int id) {
		return (text(screen.getWindow().getDecorView(), id));
	}

	/**
	 * Clicks a view of the screen and lets the device answer.
	 */
	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		run();
	}

	/**
	 * Gives a bundled track the tags that MediaMetadataRetriever reads from it.
	 */
	static void tags(String asset, String title, String artist, String album, String year) throws IOException {
		try (AssetFileDescriptor file = boot().getAssets().openFd(asset)) {
			// The same descriptor, offset and length that the app opens, so the tags land under
			// the key the transform gives it.
			DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
		}
	}

	/**
	 * A stream server on this machine that answers every request with the given page; its stream
	 * URL is "http://127.0.0.1:port/live".
	 */
	static HttpServer statusServer(String page) throws IOException {
		boot();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			statusRequests.incrementAndGet();
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return (server);
	}

	static String streamUrl(HttpServer server) {
		return ("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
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
		// The main looper is idled after each service, since a service may post work or start
		// another; the loop ends when no start is left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class type;
			try {
				type = Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (IntentService.class.isAssignableFrom(type)) {
				// An IntentService handles each intent in a new instance that is destroyed after
				// it; other services get it on the shared instance.
				Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
			} else {
				service(type).onStartCommand(intent, 0, 1);
			}
		}
	}
}
