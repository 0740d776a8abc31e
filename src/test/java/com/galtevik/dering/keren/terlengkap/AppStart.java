package com.galtevik.dering.keren.terlengkap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The app's start in its host: opens the launcher and, from it, each screen; plays the first track
 * of each, writes a picture of every screen to target/screens/ and prints what it shows. Run by
 * the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws IOException {
		// The host reports every broadcast it delivers on stderr; the start prints only what the screens show.
		System.setErr(new PrintStream(OutputStream.nullOutputStream()));
		// Boots before the launcher is built.
		Device.boot();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView screens = launcher.getListView();
		System.out.println("Launcher: " + screens.getCount() + " screens");
		snap(launcher, "launcher");
		// Screens are opened by launcher index, one for each launcher entry.
		for (int i = 0; i < screens.getCount(); i++) {
			Activity opened = Device.open(i);
			Device.row(opened, 0).performClick();
			Device.run();
			// Printed only after Device.run has run the click's work.
			System.out.println(opened.getClass().getSimpleName() + " \"" + opened.getTitle() + "\": now playing \"" + Device.text(opened, R.id.track_title) + "\" "
					+ Device.text(opened, R.id.time_current) + "/" + Device.text(opened, R.id.time_total));
			// The recycler's first child is the ListView that holds the rows.
			ListView list = (ListView) ((android.view.ViewGroup) opened.findViewById(R.id.recycler)).getChildAt(0);
			// Rows are numbered from 1 in the printout.
			for (int row = 0; row < list.getAdapter().getCount(); row++) {
				System.out.println("  " + (row + 1) + ". " + Device.text(Device.row(opened, row), R.id.row_title) + ": " + Device.text(Device.row(opened, row), R.id.row_description));
			}
			snap(opened, opened.getClass().getSimpleName());
		}
	}

	private static void snap(Activity activity, String name) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// The decor must be laid out, since a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Relative to the working directory. A picture with the same name is overwritten.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  picture: " + file);
	}
}
