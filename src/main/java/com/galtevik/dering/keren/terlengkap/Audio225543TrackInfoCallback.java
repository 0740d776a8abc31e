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
    public final void onStatus(String statusMessage, int code)
    {
        switch (code)
        {
            // Only these two codes store the message as the track info text; other codes are
            // ignored.
            case -3:
            case -1:
            {
                outer.lastTrackInfoHtml = statusMessage;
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
