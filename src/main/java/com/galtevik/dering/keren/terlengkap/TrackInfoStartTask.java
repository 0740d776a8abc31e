package com.galtevik.dering.keren.terlengkap;

/**
 * Fallback used when no metadata is fetched; it shows the track dialog with the title and
 * description only.
 */
final class TrackInfoStartTask implements Runnable
{
    final Audio225546 outer;
    final AudioItem item;

    TrackInfoStartTask(Audio225546 parent, AudioItem item)
    {
        outer = parent;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);

        outer.clearPendingTrackInfo();

        outer.clearTrackInfoTask();

        // No metadata available: only the item's own title is shown.
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";

        outer.trackDescription = item.description;

        outer.resetTrackInfoScroll();

        outer.trackInfoRequested = true;

        outer.showDialog(2);
    }
}
