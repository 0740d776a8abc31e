package com.galtevik.dering.keren.terlengkap;

/**
 * Receives the URL info lookup result for one track and forwards it to the activity.
 */
final class TrackInfoResultListener implements StreamMetadataTask.Listener
{
	final Audio225546 outer;
	final AudioItem item;

	TrackInfoResultListener(Audio225546 parent, AudioItem item)
	{
		outer = parent;
		this.item = item;
	}

	@Override
	public final void onMetadataReady(StreamMetadata metadata)
	{
		outer.trackDataLoaded(item, metadata);
	}

	@Override
	public final void onStatus(String url, int status)
	{
		switch (status)
		{
			// Only these two statuses record the stream's url as bad; other failures are ignored.
			case StreamMetadataTask.NO_ANSWER:
			case StreamMetadataTask.NOT_A_STATUS_PAGE:
				outer.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
