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
	public final void onStatus(String fileName, int status)
	{
		switch (status)
		{
			// Only statuses -3 and -1 record the failing file name; other failures are ignored.
			case -3:
			case -1:
				outer.failedFileName = fileName;
				break;
			default:
				break;
		}
	}
}
