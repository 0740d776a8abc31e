/*
 * Runnable that removes dialog 3 from the parent and shows a long toast saying track info could
 * not be fetched.
 */
package com.galtevik.dering.keren.terlengkap;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Audio225546 outer;

    TrackInfoErrorTask(Audio225546 parent)
    {
        outer = parent;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
