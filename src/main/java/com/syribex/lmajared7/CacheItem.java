package com.syribex.lmajared7;

/**
 * One entry of an AudioCacheMap: the state of a track's URI in the cache and, once downloaded,
 * the name of its file.
 */
public class CacheItem
{
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    private static final CacheItem EMPTY = new CacheItem();

    public String fileName; //name in the cache directory, or an absolute path outside it
    public Status status = Status.NONE;
    public boolean downloaded;
    public int progress; //playback position kept for the item

    /**
     * One shared instance standing for "no entry"; callers must not change it.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
