/*
 * Callback that, once metadata arrives, removes dialog 3, fills the parent's track fields from the
 * item and the metadata, and shows dialog 2. A null result leaves artist, album and year empty.
 */
package com.galtevik.dering.keren.terlengkap;

final class TrackInfoMetadataListener implements MetadataCallback
{
	final Audio225546 outer;
	final AudioItem item;

	TrackInfoMetadataListener(Audio225546 parent, AudioItem item)
	{
		outer = parent;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackInfo)
	{
		outer.removeDialog(3);

		outer.clearPendingTrackInfo();

		outer.trackTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		// Cleared on both branches, so a value left from an earlier track is never shown.
		outer.trackShoutcast = "";

		outer.trackDescription = item.description;

		outer.resetTrackInfoScroll();

		// Set before dropping the task and showing the dialog, matching the order in
		// TrackInfoStartTask.
		outer.trackInfoRequested = true;
		outer.clearTrackInfoTask();

		outer.showDialog(2);
	}
}
