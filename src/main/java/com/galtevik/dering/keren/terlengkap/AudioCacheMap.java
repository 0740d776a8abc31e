/*
 * Keeps the cache index in memory and parcels it, for AudioCacheSaver to write and
 * AudioCacheLoader to read back. The setters create an entry on first use through entry(), while
 * the getters never add one and fall back to CacheItem.empty(), so an unknown URL reads as not
 * cached. The parcel holds the folder, the entry count, and then each URL followed by its item.
 */
package com.galtevik.dering.keren.terlengkap;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index kept in memory: a map from a track's URL to its CacheItem, with the cache
 * folder. The listener is not parcelled.
 */
public final class AudioCacheMap implements AudioCacheStore, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private String cacheDir;
	/**
	 * Insertion order is kept, so entries are parcelled and searched in the order they were added.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheStateListener listener;

	public AudioCacheMap() {
		// Every new map, including one created from a parcel before its folder is overwritten,
		// starts with this folder under external storage.
		cacheDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.galtevik.dering.keren.terlengkap/cache/audio").getPath();
	}

	@Override
	public void setListener(CacheStateListener listener) {
		this.listener = listener;
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return (item);
	}

	@Override
	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null ? item : CacheItem.empty());
	}

	@Override
	public void setProgress(String key, int value) {
		entry(key).progress = value;
	}

	@Override
	public void setProgressStatus(String key, int value, CacheState state) {
		// Progress is stored before the state, so a listener told of the change can already read
		// the new progress.
		setProgress(key, value);
		setStatus(key, state);
	}

	/**
	 * Tells the listener only when the state really changes.
	 */
	@Override
	public void setStatus(String key, CacheState state) {
		CacheItem item = entry(key);
		if (item.state != state) {
			item.state = state;
			if (listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	}

	@Override
	public void setPath(String key, String value) {
		entry(key).path = value;
	}

	@Override
	public void setDownloaded(String key, boolean value) {
		entry(key).downloaded = value;
	}

	@Override
	public boolean contains(String key) {
		return (items.containsKey(key));
	}

	@Override
	public boolean isCached(String key) {
		return (getItem(key).downloaded);
	}

	@Override
	public CacheState getStatus(String key) {
		return (getItem(key).state);
	}

	@Override
	public String getPath(String key) {
		String path = getItem(key).path;
		// A missing path is returned as an empty string rather than null.
		return (path != null ? path : "");
	}

	@Override
	public String getTempPath(String key) {
		// For the path ".../audio/song.mp3" the temporary file is ".../audio/song.mp3.tmp".
		return (getPath(key) + ".tmp");
	}

	@Override
	public String getCacheDirPath() {
		return (cacheDir);
	}

	/**
	 * A path in the cache folder named after the URL's last segment, numbered when another URL
	 * already has that name.
	 */
	@Override
	public String generatePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		// Characters other than letters, digits, dot, underscore and dash become underscores, so
		// "my song.mp3" becomes "my_song.mp3"; a URL with no path segment is named "track".
		name = (name != null ? name : "track").replaceAll("[^A-Za-z0-9._-]", "_");
		String path = new File(cacheDir, name).getPath();
		// If another URL owns "song.mp3", this tries "1_song.mp3", then "2_song.mp3", until no
		// other URL uses the name; the key's own path does not count as taken.
		for (int n = 1; isTaken(key, path); n++) {
			path = new File(cacheDir, n + "_" + name).getPath();
		}
		return (path);
	}

	private boolean isTaken(String key, String path) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(key) && path.equals(entry.getValue().path)) {
				return (true);
			}
		}
		return (false);
	}

	@Override
	public int describeContents() {
		return (0);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(cacheDir);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeString(entry.getKey());
			entry.getValue().writeToParcel(out, flags);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			map.cacheDir = in.readString();
			// Reads the entries in the order writeToParcel wrote them: the count first, then each
			// URL and its item.
			for (int i = in.readInt(); i > 0; i--) {
				map.items.put(in.readString(), CacheItem.CREATOR.createFromParcel(in));
			}
			return (map);
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return (new AudioCacheMap[size]);
		}
	};
}
