package com.galtevik.dering.keren.terlengkap;

/**
 * A runnable that shows the track info dialog with only the item's own
 * title and description, without any metadata.
 */
final class Audio225543TrackInfoFallbackRunnable implements Runnable
{

    final AudioItem item;
    final Audio225543 outer;
    
    Audio225543TrackInfoFallbackRunnable(Audio225543 outerArg,
            AudioItem itemToFetchTrackInfoFor)
    {
        outer = outerArg;
        item = itemToFetchTrackInfoFor;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        // Here the task is dropped before the fields are filled, unlike the metadata callback,
        // which drops it after.
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        // The dialog opens with only the item's own title and description, since no metadata is
        // available.
        outer.showDialog(2);
    }
    
}
