/*
 * Feeds a RecyclerView from a Playlist. onCreateViewHolder inflates the row layout given at
 * construction into a Row that caches its three views, and onBindViewHolder fills a Row from the
 * item at a position. The playlist field is the shared state: setPlaylist swaps it and redraws the
 * list, and while it is null the list has no rows. Taps and context-menu requests are passed on by
 * position to the two listeners given at construction.
 */
package com.galtevik.dering.keren.terlengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list: each shows its track's title and description, and the
 * current track is marked with its playing or paused state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

	public interface TrackClickListener {
		void onItemClick(int position);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Looks each view up once, when the row is inflated, so binding does no lookups; a layout
	 * without row_description leaves that field null.
	 */
	static final class Row extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView state;

		Row(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			state = (ImageView) view.findViewById(R.id.row_state);
		}
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * notifyDataSetChanged makes every row bind again, so the count and the marked row are read
	 * from the new list.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		// Returns null when no list is set; getItemCount is then 0, so onBindViewHolder is never
		// asked for that null item.
		return (playlist != null ? playlist.getItem(position) : null);
	}

	@Override
	public int getItemCount() {
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public Row onCreateViewHolder(ViewGroup parent, int viewType) {
		return (new Row(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false)));
	}

	@Override
	public void onBindViewHolder(Row row, final int position) {
		AudioItem item = getItem(position);
		row.title.setText(item.title);
		// findViewById gave null when the row layout has no description view, so this row shows
		// only its title.
		if (row.description != null) {
			row.description.setText(item.description);
		}
		// A row is marked only when it is the current index and playback is not Stopped. For
		// example, current index 2 while Paused marks row 2 with the pause icon, but Stopped marks
		// no row.
		boolean current = (position == playlist.getCurrentIndex()) && (playlist.playbackState != AudioService.PlaybackState.Stopped);
		row.state.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		// INVISIBLE rather than GONE keeps the icon's space, so marked and unmarked rows keep the
		// same layout.
		row.state.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		row.itemView.setActivated(current);
		// Both listeners capture the position this row was bound to; when the row is bound for
		// another position, it gets new listeners.
		row.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickListener.onItemClick(position);
			}
		});
		row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				contextMenuListener.onCreateTrackContextMenu(menu, position);
			}
		});
	}
}
