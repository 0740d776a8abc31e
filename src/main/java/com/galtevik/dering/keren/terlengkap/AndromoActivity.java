package com.galtevik.dering.keren.terlengkap;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens: it sets the screen's layout, its action bar with the way Up to
 * the parent screen, and the hooks the screens override.
 */
public abstract class AndromoActivity extends Activity {

	/**
	 * Answers whether the Up parent of a screen can be reached.
	 */
	public static class ParentChecker {
		/**
		 * The activity must be an AndromoActivity or the cast throws. The first parent class that
		 * loads makes Up reachable, and an empty array makes it unreachable. The theme argument is
		 * not read.
		 */
		public boolean isReachable(Activity activity, String theme) {
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				try {
					Class.forName(name);
					return (true);
				} catch (ClassNotFoundException e) {
					// not in this app: try the next one
				}
			}
			return (false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content is set before the action bar is fetched, so that the window's decor, which
		// holds the bar, exists by then.
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Passes -1 for both colours, meaning no colour.
		onToolbarSwatchReady(-1, -1);
	}

	protected abstract void setContentView();

	/**
	 * Registers a receiver that takes this app's broadcasts only.
	 */
	protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The exported flag exists only from API 33. NOT_EXPORTED keeps other apps' broadcasts
		// out, and older versions take the plain call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflate) {
		return (true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
			try {
				// Up always opens the first listed parent. CLEAR_TOP reuses an instance already on
				// the stack, and this screen finishes. A missing class falls through to the
				// default handling.
				Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return (true);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return (super.onOptionsItemSelected(item));
	}

	/**
	 * -1 is no colour.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Routes the platform hook to the custom one, which returns null unless a subclass
		// overrides it.
		return (onRetainCustomNonConfigurationInstance());
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return (null);
	}

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
