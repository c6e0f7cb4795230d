package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of an AudioCacheMap: the file a remote item is cached in and its state.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Returned by every empty() call, so a change to its fields would show in all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True while the file is there. */
    public boolean cached;
    /**
     * NONE until the item is given another state.
     */
    public CacheState state = CacheState.NONE;
    /** The file's name in the cache folder; empty when none was allocated. */
    public String fileName = "";
    /** The playback position kept for the item. */
    public int progress;

    /** One shared item standing for an item that isn't in the cache; never changed. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
