package com.galtevik.dering.keren.terlengkap;

final class TrackInfoUrlCallback implements StreamMetadataTask.Listener {

	final Audio225544 owner;
	final AudioItem item;

	TrackInfoUrlCallback(Audio225544 outer, AudioItem item) {
		owner = outer;
		this.item = item;
	}

	@Override
	public final void onStatus(String url, int responseCode) {
		// Both codes record the stream's url as bad; the first falls through into the second,
		// which is harmless since both assign the same value.
		switch (responseCode) {
		case StreamMetadataTask.NOT_A_STATUS_PAGE:
			owner.lastBadHtml = url;
		case StreamMetadataTask.NO_ANSWER:
			owner.lastBadHtml = url;
		}
	}

	@Override
	public final void onMetadataReady(final StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

}
