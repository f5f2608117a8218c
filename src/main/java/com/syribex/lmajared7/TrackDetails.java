/*
 * Plain holder for a track's artist, album and year, all null until set.
 */
package com.syribex.lmajared7;

public class TrackDetails
{
    public String artist;
    public String album;
    public String year;
}
