package com.galtevik.dering.keren.terlengkap;

final class TrackInfoShowRunnable implements Runnable {

	final Audio225544 owner;
	final AudioItem item;

	TrackInfoShowRunnable(Audio225544 outer, AudioItem item) {
		owner = outer;
		this.item = item;
	}

	/**
	 * Used when no metadata lookup applies: only title and description come from the item, and the
	 * task is dropped before the fields are filled.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio225544.clearPendingTrackInfo(owner);
		Audio225544.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio225544.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
