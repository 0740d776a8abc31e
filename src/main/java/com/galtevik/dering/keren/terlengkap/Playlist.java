/*
 * Holds a list's tracks and metadata, a cursor on the current track, and a separate shuffle order
 * of positions. While SHUFFLE is on, advance() and previous() walk that order instead of plain
 * index order. AudioService moves the cursor with setCurrentIndex(), advance() and previous(),
 * writes playbackState, and uses isSameAs() to decide whether a paused track may resume.
 * PlaylistBuilder makes a list from parallel resource arrays. PlaylistReader stores a list as JSON
 * in a private file and rebuilds it, and load() must run before read().
 */
package com.galtevik.dering.keren.terlengkap;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current track), a shuffle order and a repeat mode.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/**
	 * MANUAL is the user's "next"; COMPLETED is the end of a track.
	 */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	public String id;
	public String name;
	public String className;
	public String author, version, description, copyright, imageUrl, category, language, source, fileSuffix, filePrefix, extension;
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	final List<AudioItem> items = new ArrayList<AudioItem>();
	// The play order while shuffling: positions into items.
	private final List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;

	public int size() {
		return (items.size());
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public AudioItem getItem(int index) {
		return (isValidIndex(index) ? items.get(index) : null);
	}

	public AudioItem getCurrentItem() {
		return (getItem(currentIndex));
	}

	public int getCurrentIndex() {
		return (currentIndex);
	}

	public void setCurrentIndex(int index) {
		// With 3 items, setCurrentIndex(3) or setCurrentIndex(-5) leaves -1, so getCurrentItem()
		// returns null.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/**
	 * Only the current (playing) row may be paused, stopped or reset.
	 */
	public boolean isPlayable(int index) {
		return isValidIndex(index) && (index == currentIndex);
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null ? item.url : null);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares by identity, not by matches(), so an equal copy from another list is not
			// found.
			if (items.get(i) == item) {
				return (i);
			}
		}
		return (-1);
	}

	public int indexOf(String url) {
		for (int i = 0; (url != null) && (i < items.size()); i++) {
			if (url.equals(items.get(i).url)) {
				return (i);
			}
		}
		return (-1);
	}

	public boolean isSameAs(Playlist other) {
		// A null id never matches, not even the same list, so AudioService clears its held item
		// whenever such a list is handed over.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/**
	 * This exact playlist: the same object, or the same identity with the same items in the same
	 * order.
	 */
	public boolean isEqualTo(Object other) {
		return (other == this) || ((other instanceof Playlist) && isSameAs((Playlist) other) && hasSameOrder((Playlist) other));
	}

	public boolean hasSameOrder(Playlist other) {
		if ((other == null) || (other.size() != size())) {
			return (false);
		}
		for (int i = 0; i < items.size(); i++) {
			// Each pair is compared with matches(). A track with a null url matches nothing, so a
			// list holding one never has the same order as a copy of itself; only the identity
			// check in isEqualTo covers that case.
			if (!items.get(i).matches(other.items.get(i))) {
				return (false);
			}
		}
		return (true);
	}

	/**
	 * Makes a new random play order that starts at the current track, so it stays current.
	 */
	public void shuffle() {
		order.clear();
		for (int i = 0; i < items.size(); i++) {
			// Example: items 0..3 with current 2 might give the order [2, 3, 0, 1]. With no
			// current track, all four are shuffled.
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order, new Random());
		if (isValidIndex(currentIndex)) {
			order.add(0, currentIndex);
		}
	}

	private List<Integer> playOrder() {
		// Falls back to plain index order when not shuffling. It also does so when the stored
		// order lacks exactly one entry per item, for example when the list was never shuffled, so
		// an order made for a different item count is not walked.
		if ((shuffleMode != ShuffleMode.SHUFFLE) || (order.size() != items.size())) {
			List<Integer> sequence = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++) {
				sequence.add(i);
			}
			return (sequence);
		}
		return (order);
	}

	/**
	 * Moves to the next track: the same one when a track completes under ONE_TRACK, the first one
	 * after the last under ALL_TRACKS. False, with the cursor left where it is, when there is no
	 * next track.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return (false);
		}
		// Only a completed track repeats under ONE_TRACK; a MANUAL next still moves on. With no
		// current track, this falls through to the first track of the order.
		if ((reason != AdvanceReason.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
			return (true);
		}
		List<Integer> sequence = playOrder();
		// indexOf boxes currentIndex and searches for that value, not for a position. Example:
		// order [2, 0, 1] with current 0 gives position 2, which is track 1. A cursor of -1 is not
		// found, so position becomes 0.
		int position = sequence.indexOf(currentIndex) + 1;
		if (position >= sequence.size()) {
			// Example with 3 items and the cursor at the last position: OFF, and ONE_TRACK on
			// MANUAL, return false and keep the cursor; ALL_TRACKS wraps to position 0.
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return (false);
			}
			position = 0;
		}
		currentIndex = sequence.get(position);
		return (true);
	}

	/**
	 * Moves to the track before; from the first one to the last under ALL_TRACKS, otherwise it
	 * stays on the first.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return (false);
		}
		List<Integer> sequence = playOrder();
		// As in advance(), -1 is not found, and position -2 goes to the last track under
		// ALL_TRACKS or to the first otherwise. So previous() returns true whenever the list has
		// items.
		int position = sequence.indexOf(currentIndex) - 1;
		if (position < 0) {
			position = (repeatMode == RepeatMode.ALL_TRACKS) ? sequence.size() - 1 : 0;
		}
		currentIndex = sequence.get(position);
		return (true);
	}

	static void syncState() {
	}

	/**
	 * A playlist is expanded by its manager when any track is not bundled with the app.
	 */
	static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesRes);
		// Only entries that have both a file and a type are checked, so types beyond the file list
		// are ignored.
		int count = Math.min(types.length, res.getStringArray(trackFilesRes).length);
		for (int i = 0; i < count; i++) {
			if (AudioItem.TrackType.parse(types[i]) != AudioItem.TrackType.ASSET) {
				return (true);
			}
		}
		return (false);
	}

	/**
	 * Builds a playlist from the parallel track arrays (files, titles, descriptions, types).
	 */
	public static class PlaylistBuilder {
		public String playlistId;
		public String name;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;
		public String author, version, description, copyright, imageUrl, category, language, source, folder, suffix, prefix, extension;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String name) {
			this.playlistId = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return (addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes)));
		}

		/**
		 * Adds one track for each file; the other arrays are matched by index and may be shorter.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			// A cancel() from another thread stops the loop between tracks and keeps those already
			// added. A null files array adds nothing.
			for (int i = 0; (files != null) && (i < files.length) && !cancelled; i++) {
				// at() returns null past the end of a shorter array. With 3 files and 2 titles,
				// the third track gets a null title, and a null type parses as ASSET.
				tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.parse(at(trackTypes, i))));
			}
			running = false;
			return (this);
		}

		private static String at(String[] values, int index) {
			return ((values != null) && (index < values.length)) ? values[index] : null;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.name = name;
			playlist.className = className;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.author = author;
			playlist.version = version;
			playlist.description = description;
			playlist.copyright = copyright;
			playlist.imageUrl = imageUrl;
			playlist.category = category;
			playlist.language = language;
			playlist.source = source;
			playlist.folder = folder;
			playlist.fileSuffix = suffix;
			playlist.filePrefix = prefix;
			playlist.extension = extension;
			// tracks is not cleared, so building twice yields two lists that share the same
			// AudioItem objects.
			playlist.items.addAll(tracks);
			pending = false;
			return (playlist);
		}

		public boolean isPending() {
			return (pending);
		}

		public boolean isRunning() {
			return (running);
		}

		public boolean isCancelled() {
			return (cancelled);
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Saves a playlist as JSON in an app-private file, with the time it was saved, and reads it
	 * back.
	 */
	public static class PlaylistReader {
		public enum CancelMode {
			NONE, CANCELLED
		}

		public volatile CancelMode cancelMode = CancelMode.NONE;
		public long savedAtMillis;

		private final Playlist playlist;
		private JSONObject json;
		private volatile boolean loading;
		private volatile boolean saving;
		private boolean cancelled;
		private boolean failed;

		public PlaylistReader() {
			this(null);
		}

		public PlaylistReader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String fileName) throws IOException {
			loading = true;
			try {
				InputStream in = context.openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						// The cancel mode is polled between 8192-byte chunks. On cancel nothing is
						// parsed, and json and savedAtMillis keep their values from any earlier
						// load.
						if (cancelMode == CancelMode.CANCELLED) {
							cancelled = true;
							failed = true;
							return;
						}
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				// The text is decoded as UTF-8 to match save(). A missing savedAtMillis key throws
				// JSONException, which marks the load failed and is rethrown as IOException. A
				// missing file throws from openFileInput and does not set failed.
				json = new JSONObject(bytes.toString("UTF-8"));
				savedAtMillis = json.getLong("savedAtMillis");
			} catch (JSONException e) {
				failed = true;
				throw new IOException(e);
			} finally {
				loading = false;
			}
		}

		public Playlist read(Context context) {
			try {
				Playlist result = new Playlist();
				// Null values that save() passed to put() leave the key out, so optString(key,
				// null) gives null back. Only shuffleMode, repeatMode, items and each track's
				// source are required.
				result.id = json.optString("id", null);
				result.name = json.optString("name", null);
				result.className = json.optString("className", null);
				result.folder = json.optString("folder", null);
				result.author = json.optString("author", null);
				result.version = json.optString("version", null);
				result.description = json.optString("description", null);
				result.copyright = json.optString("copyright", null);
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null), track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("source")));
					item.album = track.optString("album", null);
					item.artist = track.optString("artist", null);
					item.year = track.optString("year", null);
					result.items.add(item);
				}
				// A saved index that is out of range for the rebuilt items becomes -1.
				result.setCurrentIndex(json.optInt("currentIndex", -1));
				return (result);
			} catch (JSONException | RuntimeException e) {
				return (null);
			}
		}

		public void save(Context context, String fileName) throws IOException {
			saving = true;
			try {
				JSONObject out = new JSONObject();
				out.put("savedAtMillis", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("className", playlist.className);
				out.put("folder", playlist.folder);
				out.put("author", playlist.author);
				out.put("version", playlist.version);
				out.put("description", playlist.description);
				out.put("copyright", playlist.copyright);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("url", item.url);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("album", item.album);
					track.put("artist", item.artist);
					track.put("year", item.year);
					track.put("source", item.source.name());
					tracks.put(track);
				}
				out.put("items", tracks);
				// MODE_PRIVATE replaces any earlier file of that name, and the text is written as
				// UTF-8 to match load().
				OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				saving = false;
			}
		}

		public boolean isLoading() {
			return (loading);
		}

		public boolean isSaving() {
			return (saving);
		}

		public boolean isCancelled() {
			return (cancelled);
		}

		public boolean hasFailed() {
			return (failed);
		}
	}
}
