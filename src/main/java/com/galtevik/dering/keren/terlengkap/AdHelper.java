/*
 * Stand-in for the ad service (not rebuilt here): it loads no ad, so the screens' ad container
 * R.id.contentAdLayout stays empty.
 */
package com.galtevik.dering.keren.terlengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Loads nothing and does not touch the container, so it stays as the layout leaves it.
 */
final class AdHelper {
	private AdHelper() {
	}

	static void loadAd(Activity activity, LinearLayout container) {
	}

	static void reload() {
	}
}
