package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Receives the result of an info task on the main thread.
 */
public interface MetadataCallback {
    /**
     * LoadTask never passes null here; when nothing was read, it passes TrackMetadata.empty().
     */
    void metadataReturned(TrackMetadata metadata);
}
