package com.galtevik.dering.keren.terlengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
final class BlinkController {
	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;
	private boolean running;

	BlinkController(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				// Reposts itself after each tick, so ticks go on until stop removes the pending
				// post.
				handler.postDelayed(this, PERIOD_MS);
			}
		};
	}

	void start() {
		if (!running) {
			running = true;
			// The first tick comes one period after start. A second start while running does
			// nothing.
			handler.postDelayed(loop, PERIOD_MS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
