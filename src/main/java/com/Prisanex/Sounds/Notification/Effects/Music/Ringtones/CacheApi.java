package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What the audio cache offers its clients; AudioCacheService implements it.
 */
public interface CacheApi {
    /** Told of every change of an item's cache state. */
    interface CacheStatusListener {
        /**
         * Called with the item's key and the state it has just entered.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
