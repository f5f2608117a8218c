/*
 * Holds one result: public mutable statistic fields and a final song title that is never null. A
 * separately built all-zero instance is not the shared empty one and does not count as nothing
 * found.
 */
package com.syribex.lmajared7;

/**
 * What a track info task found: a live stream's server statistics, or the title and bitrate from
 * a track's own tags. The shared empty instance stands for "nothing found" and is recognized by
 * identity.
 */
public class TrackMetadata
{
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * Set from a tag's bit/s divided by 1000, e.g. 128000 becomes 128.
     */
    public int bitrate; //kbit/s
    private final String songTitle;

    /**
     * Parameter order differs from field order: currentListeners comes before streamStatus, and
     * uniqueListeners is fifth, just before bitrate.
     */
    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as an empty string, which is why getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    public static TrackMetadata empty()
    {
        return EMPTY;
    }
}
