/*
 * When metadata arrives, closes the owner's dialog 3 and clears its pending track-info state. It
 * fills the owner's track-info fields from the item and the metadata, then shows dialog 2. Null
 * metadata leaves artist, album and year as empty strings.
 */
package com.galtevik.dering.keren.terlengkap;

final class TrackInfoMetadataCallback implements MetadataCallback {

	final Audio225544 owner;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio225544 outer, final AudioItem item) {
		owner = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		owner.removeDialog(3);
		Audio225544.clearPendingTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio225544.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio225544.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}

}
