/*
 * Shows dialog 2 with track info built only from the AudioItem: its title and description, with
 * artist, album, year and shoutcast set to empty strings. It first removes dialog 3 and clears the
 * pending item and the task.
 */
package com.galtevik.dering.keren.terlengkap;

final class BlankTrackInfoRunnable implements Runnable {
    final AudioItem audioItem;
    final Audio225549 activity;

    BlankTrackInfoRunnable(Audio225549 audio225549, AudioItem audioItem) {
        this.activity = audio225549;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The pending item and the task are dropped before the new values are filled in.
        Audio225549.clearPendingTrackInfo(this.activity);
        Audio225549.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio225549.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
