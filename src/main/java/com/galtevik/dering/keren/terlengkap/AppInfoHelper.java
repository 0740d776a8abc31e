package com.galtevik.dering.keren.terlengkap;

import android.content.Context;

/**
 * The app's name, for the "listening to" and share texts.
 */
final class AppInfoHelper {
	private AppInfoHelper() {
	}

	static int getNameRes(Context context) {
		return (context.getApplicationInfo().labelRes);
	}

	/**
	 * A labelRes of 0 means the label is not a resource, so the package manager's label is loaded
	 * instead.
	 */
	static String getAppName(Context context, int nameRes) {
		return (nameRes > 0 ? context.getString(nameRes) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
	}
}
