package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a remote audio file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track named in the track types array.
     */
    public enum Type {
        ASSET, REMOTE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /** The type for a name of the track types array; an unknown name is an asset. */
        public static Type fromName(String name) {
            // A null name matches nothing and gives ASSET, as equalsIgnoreCase(null) is false.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * One instance shared by every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String path;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String path, String title, String description, Type type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file or a stream: anything fetched from its URL. */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    /** An item whose path is a web address. */
    public boolean isWeb() {
        String lower = path != null ? path.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static boolean same(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * A form of a URI in which the same resource compares equal: no surrounding spaces, a lower
     * case scheme and host, no default port and no trailing slash.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        int schemeEnd = result.indexOf("://");
        if (schemeEnd > 0) {
            // The host part runs to the first slash after "://", or to the end.
            int hostEnd = result.indexOf('/', schemeEnd + 3);
            if (hostEnd < 0) {
                hostEnd = result.length();
            }
            String scheme = result.substring(0, schemeEnd).toLowerCase(Locale.US);
            String host = result.substring(schemeEnd + 3, hostEnd).toLowerCase(Locale.US);
            if (("http".equals(scheme) && host.endsWith(":80"))
                || ("https".equals(scheme) && host.endsWith(":443"))) {
                host = host.substring(0, host.lastIndexOf(':'));
            }
            result = scheme + "://" + host + result.substring(hostEnd);
        }
        // Trailing slashes go one by one but never into the "://".
        while (result.endsWith("/") && !result.endsWith("://")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // album, artist and year are ignored, so the same track with other tags is equal.
        return type == item.type && ObjectUtils.equal(path, item.path) && ObjectUtils.equal(title, item.title)
            && ObjectUtils.equal(description, item.description);
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals compares, so equal items always hash alike.
        return (path != null ? path.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel.
        out.writeString(path);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is read last, so it is set after the constructor.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf throws on a name that Type lacks.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
