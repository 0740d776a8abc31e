package com.galtevik.dering.keren.terlengkap;

/**
 * A callback used for updating the "track info"
 * dialog upon completion of a (somewhat-relatively) long-running
 * task.
 * 
 * If the metadata object is null, the dialog is shown without metadata.
 */
final class Audio225543MetadataCallback implements MetadataCallback
{

    final AudioItem item;
    final Audio225543 outer;
    
    Audio225543MetadataCallback(Audio225543 outerArg,
            AudioItem itemToFetchMetadataFor)
    {
        outer = outerArg;
        item = itemToFetchMetadataFor;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        // Dialog 3 is removed rather than dismissed, so it is rebuilt the next time it is shown.
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null metadata object still shows the dialog, with the artist, album and year left
        // blank.
        if (metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are set and the scroll reset before dialog 2 is shown, so it opens at the top
        // of this track's info.
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.clearTrackInfoTask();
        outer.showDialog(2);
    }
    
}
