/*
 * Lists screen titles and starts the screen whose row is tapped. SCREENS and TITLES are parallel
 * arrays: the row at position i shows the string TITLES[i] and opens SCREENS[i], so both must keep
 * the same length and order.
 */
package com.galtevik.dering.keren.terlengkap;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: a list of the audio screens by their titles; a tap opens one.
 */
public class MainActivity extends ListActivity {
	private static final Class<?>[] SCREENS = { Audio225542.class, Audio225543.class, Audio225544.class, Audio225546.class, Audio225549.class };
	private static final int[] TITLES = { R.string.Audio225542_activity_title, R.string.Audio225543_activity_title, R.string.Audio225544_activity_title, R.string.Audio225546_activity_title,
			R.string.Audio225549_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		startActivity(new Intent(this, SCREENS[position]));
	}
}
