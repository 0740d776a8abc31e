/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the
 * activity's track-info fields unchanged.
 */
package com.galtevik.dering.keren.terlengkap;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio225549 activity;

    UnableToGetTrackInfoRunnable(Audio225549 audio225549) {
        this.activity = audio225549;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
