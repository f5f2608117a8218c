/*
 * Describes one playable track and classifies it by its URI. A bare file name is an asset, an http
 * or https URI can be shared, and such a URI of type FILE can also be downloaded. There are two
 * comparisons: isSame matches trimmed URIs ignoring case, while equals needs the exact URI, title,
 * description and type. The item goes into a Parcel and comes back out in a fixed field order.
 */
package com.syribex.lmajared7;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist, made from one entry of the track arrays (file, title, description,
 * type). Parcelable, because it travels in instance state and service intents.
 */
public class AudioItem implements Parcelable
{
    public enum MediaType
    {
        FILE, STREAM, PLAYLIST;

        /**
         * Only STREAM counts as live; a PLAYLIST entry does not.
         */
        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /**
         * The track type strings of the resource arrays: "file", "stream" or "playlist". Anything
         * else is taken as a file.
         */
        public static MediaType fromTrackType(String type)
        {
            // Example: " Stream " is trimmed and matches STREAM. null becomes "", matches nothing,
            // and falls through to FILE.
            for (MediaType mediaType : values())
                if (mediaType.name().equalsIgnoreCase(type == null ? "" : type.trim()))
                    return mediaType;
            return FILE;
        }
    }

    /**
     * Shared empty item whose blank URI makes isAsset, isDownloadable and hasShareableUrl all
     * false.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", MediaType.FILE);

    public String uri;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public MediaType mediaType;

    public AudioItem(String uri, String title, String description, MediaType mediaType)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public static String normalizeUri(String uri)
    {
        // Null reads as "", so the checks below need no null tests.
        return uri == null ? "" : uri.trim();
    }

    public static boolean isSame(AudioItem a, AudioItem b)
    {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    private boolean isHttp()
    {
        String u = normalizeUri(uri).toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * An asset is a plain file name, with no scheme, found in the playlist's asset folder.
     */
    public boolean isAsset()
    {
        String u = normalizeUri(uri);
        return u.length() > 0 && !u.contains(":");
    }

    public boolean isDownloadable()
    {
        return isHttp() && mediaType == MediaType.FILE;
    }

    public boolean hasShareableUrl()
    {
        return isHttp();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // Album, artist and year take no part in equality.
        return same(uri, other.uri) && same(title, other.title) && same(description, other.description)
                && mediaType == other.mediaType;
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode()
    {
        // Items that are equal under equals share the same URI and so the same hash.
        return normalizeUri(uri).hashCode();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(mediaType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String uri = in.readString();
            String title = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            // Java evaluates arguments left to right, so description is read before the type,
            // matching the write order.
            AudioItem item = new AudioItem(uri, title, in.readString(), MediaType.valueOf(in.readString()));
            // Album, artist and year have no constructor parameter, so they are set afterwards.
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
