/*
 * Stand-in for the support library's ActivityCompat (not served here): the two calls the screens
 * make, on the framework's runtime permissions.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return (Build.VERSION.SDK_INT >= 23) && activity.shouldShowRequestPermissionRationale(permission);
	}

	/**
	 * Calls the framework without an SDK check, unlike the support library, which below API 23
	 * answers through onRequestPermissionsResult itself.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
