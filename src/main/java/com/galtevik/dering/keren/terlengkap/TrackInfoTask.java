package com.galtevik.dering.keren.terlengkap;

import android.os.AsyncTask;

/**
 * A cancellable lookup of a track's info, run off the main thread; the screens keep it in a field
 * so that they can cancel it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
