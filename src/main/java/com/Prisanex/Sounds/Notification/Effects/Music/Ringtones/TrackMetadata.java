package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What an info task read about a track: a title and, for a stream, its SHOUTcast status
 * (status 0 is offline, any other value online) with its listener counts and bitrate in kbps.
 */
public class TrackMetadata {
    /**
     * empty() always returns this object. A new instance built with the same values is not treated
     * as empty, because callers compare by reference.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("", 0, 0, 0, 0, 0, 0);

    private final String title;
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;

    public TrackMetadata(String title, int status, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, int bitrate) {
        // A null title becomes "", so getTitle never returns null.
        this.title = (title != null) ? title : "";
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** The one shared instance meaning that nothing could be read; callers compare it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The track or song title; never null, empty when unknown. */
    public String getTitle() {
        return title;
    }
}
