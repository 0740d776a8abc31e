package com.galtevik.dering.keren.terlengkap;

import android.widget.Toast;

/**
 * A runnable that closes the waiting dialog and reports that the track info
 * could not be fetched.
 */
final class Audio225543TrackInfoErrorRunnable implements Runnable
{

    private final Audio225543 outer;
    
    Audio225543TrackInfoErrorRunnable(Audio225543 outerArg)
    {
        outer = outerArg;
    }
    
    @Override
    public final void run()
    {
        // Only the waiting dialog is removed; unlike the other callbacks, this does not clear the
        // pending item.
        outer.removeDialog(3);
        Toast
            .makeText(
                outer, 
                R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG
                )
            .show();
    }

}
