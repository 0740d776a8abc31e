/*
 * Describes one playable track by its url, text tags and TrackType, and copies it through a Parcel
 * field by field. The TrackType, parsed from resource strings, decides how the track is opened:
 * AudioService opens ASSET items from the app's assets and hands the url of any other type to
 * MediaPlayer. Two items count as the same track when matches() finds an equal non-null url and
 * the same type. Playlist and AudioService use that test to compare lists and the track a player
 * holds.
 */
package com.galtevik.dering.keren.terlengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a file at a URL or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * Parsed from the *_track_types arrays: "asset", "url" or "stream".
	 */
	public enum TrackType {
		ASSET, URL, LIVE_STREAM;

		boolean isLiveStream() {
			return (this == LIVE_STREAM);
		}

		/**
		 * Any value other than "stream" or "url" (case ignored) falls to ASSET, and so does null.
		 * A missing type entry therefore means a bundled file.
		 */
		static TrackType parse(String type) {
			if ("stream".equalsIgnoreCase(type)) {
				return (LIVE_STREAM);
			}
			return ("url".equalsIgnoreCase(type) ? URL : ASSET);
		}
	}

	private static final AudioItem EMPTY = new AudioItem();

	public String url;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public TrackType source = TrackType.ASSET;

	public AudioItem() {
	}

	public AudioItem(String url, String title, String description, TrackType source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	static AudioItem empty() {
		return (EMPTY);
	}

	boolean isDownloadable() {
		return (source == TrackType.URL);
	}

	boolean isUrlVisible() {
		return (source != TrackType.ASSET);
	}

	boolean isAsset() {
		return (source == TrackType.ASSET);
	}

	/**
	 * The same track: the same url and type. No real item matches empty().
	 */
	boolean matches(AudioItem other) {
		return (other != null) && (url != null) && url.equals(other.url) && (source == other.source);
	}

	static boolean isSame(AudioItem a, AudioItem b) {
		return (a == b) || ((a != null) && a.matches(b));
	}

	@Override
	public int describeContents() {
		return (0);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// The write order must match the read order in CREATOR. source must not be null here,
		// because its name() is written and read back with valueOf().
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.source = TrackType.valueOf(in.readString());
			return (item);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return (new AudioItem[size]);
		}
	};
}
