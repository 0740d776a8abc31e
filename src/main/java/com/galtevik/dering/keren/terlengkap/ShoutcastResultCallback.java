/*
 * Passes stream metadata to the activity's showTrackInfo for the item it was built with, and
 * records in lastBadHtml the url whose status request ended with one of two error codes.
 */
package com.galtevik.dering.keren.terlengkap;

final class ShoutcastResultCallback implements StreamMetadataTask.Listener {
    final AudioItem audioItem;
    final Audio225549 activity;

    ShoutcastResultCallback(Audio225549 audio225549, AudioItem audioItem) {
        this.activity = audio225549;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataReady(StreamMetadata streamMetadata) {
        // The item given at construction is passed along, not one read from the activity.
        this.activity.showTrackInfo(this.audioItem, streamMetadata);
    }

    @Override
    public final void onStatus(String url, int errorCode) {
        // Only the two listed codes record the stream's url as bad; other errors are ignored.
        switch (errorCode) {
            case StreamMetadataTask.NO_ANSWER:
                // Fall-through.
            case StreamMetadataTask.NOT_A_STATUS_PAGE:
                this.activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
