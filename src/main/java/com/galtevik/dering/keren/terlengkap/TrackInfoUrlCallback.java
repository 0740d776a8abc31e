package com.galtevik.dering.keren.terlengkap;

final class TrackInfoUrlCallback implements StreamMetadataTask.Listener {

	final Audio225544 owner;
	final AudioItem item;

	TrackInfoUrlCallback(Audio225544 outer, AudioItem i) {
		owner = outer;
		item = i;
	}

	@Override
	public final void onStatus(String html, int responseCode) {
		// Codes -1 and -3 both store the html; -1 falls through into -3, which is harmless since
		// both assign the same value.
		switch (responseCode) {
		case -1:
			owner.lastBadHtml = html;
		case -3:
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onMetadataReady(final StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

}
