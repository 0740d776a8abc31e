package com.galtevik.dering.keren.terlengkap;

/**
 * A callback used for reading the text for "Track Info."
 */
final class Audio225543TrackInfoCallback implements StreamMetadataTask.Listener
{

    final AudioItem item;
    final Audio225543 outer;
    
    Audio225543TrackInfoCallback(Audio225543 outerArg,
            AudioItem itemToFetch)
    {
        outer = outerArg;
        item = itemToFetch;
    }
    
    @Override
    public final void onStatus(String url, int code)
    {
        switch (code)
        {
            // Only these two codes record the stream's url as bad; other codes are ignored.
            case StreamMetadataTask.NO_ANSWER:
            case StreamMetadataTask.NOT_A_STATUS_PAGE:
            {
                outer.lastBadHtml = url;
                break;
            }
        }
    }
    
    @Override
    public final void onMetadataReady(StreamMetadata metadata)
    {
        // Hands both the item and the fetched metadata to the activity, which shows the track
        // info.
        outer.showTrackInfoDialog(item, metadata);
    }
    
}
