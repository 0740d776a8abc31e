/*
 * Stand-in for the support library's shrunk MenuItemCompat (not served here): a(item) stops the
 * refresh item's spinner, b(item) starts it, as the item's action view.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {
	public static void a(MenuItem item) {
		item.setActionView(null);
	}

	public static void b(MenuItem item) {
		item.setActionView(com.galtevik.dering.keren.terlengkap.R.layout.refresh_progress);
	}
}
