package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/**
 * Reads a track's metadata in the background and hands it to its callback on the main thread,
 * TrackMetadata.empty() when nothing could be read. A cancelled task calls back nothing.
 */
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    /** How long a network task waits to connect and for each read. */
    static final int TIMEOUT_MILLIS = 10000;

    /**
     * Called without a null check in onPostExecute, so it must not be null.
     */
    private final MetadataCallback callback;

    protected LoadTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A null result becomes TrackMetadata.empty(), so the callback is never given null.
        callback.metadataReturned((metadata != null) ? metadata : TrackMetadata.empty());
    }
}
