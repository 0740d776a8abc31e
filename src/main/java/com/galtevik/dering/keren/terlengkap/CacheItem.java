/*
 * Holds one cache index entry (a CacheState, a downloaded flag, a progress value and a file path)
 * and copies it through a Parcel.
 */
package com.galtevik.dering.keren.terlengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the cache index.
 */
public class CacheItem implements Parcelable {
	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public int progress;
	public String path;

	static CacheItem empty() {
		return (EMPTY);
	}

	@Override
	public int describeContents() {
		return (0);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Fields are written and read in the same order, and downloaded travels as 1 or 0. state
		// must not be null, because its name() is written.
		out.writeString(state.name());
		out.writeInt(downloaded ? 1 : 0);
		out.writeInt(progress);
		out.writeString(path);
	}

	public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
		@Override
		public CacheItem createFromParcel(Parcel in) {
			CacheItem item = new CacheItem();
			item.state = CacheState.valueOf(in.readString());
			item.downloaded = in.readInt() != 0;
			item.progress = in.readInt();
			item.path = in.readString();
			return (item);
		}

		@Override
		public CacheItem[] newArray(int size) {
			return (new CacheItem[size]);
		}
	};
}
