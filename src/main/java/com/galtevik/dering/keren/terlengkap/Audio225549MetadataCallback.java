/*
 * Fills the activity's track-info fields from tag metadata, or from the AudioItem and empty
 * strings when there is none, then removes dialog 3 and shows dialog 2. The pending item and the
 * task are cleared through the activity's static helpers before the dialog opens.
 */
package com.galtevik.dering.keren.terlengkap;

final class Audio225549MetadataCallback implements MetadataCallback {
    final AudioItem audioItem;
    final Audio225549 activity;

    Audio225549MetadataCallback(Audio225549 audio225549, AudioItem audioItem) {
        this.activity = audio225549;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metaData) {
        this.activity.removeDialog(3);
        Audio225549.clearPendingTrackInfo(this.activity);
        // The item's title is the default, so it remains when the tags carry no title.
        this.activity.trackInfoTitle = this.audioItem.title;

        if (metaData != null) {
            // The tags' title and description override the item's own only when they are non-empty.
            if ((metaData.title != null) && (metaData.title.length() > 0)) {
                this.activity.trackInfoTitle = metaData.title;
            }
            // Artist, album and year are copied as they are, even when null or empty.
            this.activity.trackInfoArtist = metaData.artist;
            this.activity.trackInfoAlbum = metaData.album;
            this.activity.trackInfoYear = metaData.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // The shoutcast field is cleared on every call, with or without metadata.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        if ((metaData != null) && (metaData.description != null) && (metaData.description.length() > 0)) {
            this.activity.trackInfoDescription = metaData.description;
        }

        Audio225549.resetTrackInfoScroll(this.activity);

        // Flag set before the task is dropped and the dialog opens.
        this.activity.showingTrackInfo = true;
        Audio225549.clearTrackInfoTask(this.activity);

        this.activity.showDialog(2);
    }
}
