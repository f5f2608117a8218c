/*
 * Base class for reading track tags in the background. Subclasses implement doInBackground,
 * building a result with readTags and freeing the retriever with release. onPostExecute then
 * passes that result to the callback on the main thread, replacing a null result with the shared
 * empty instance.
 */
package com.syribex.lmajared7;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's information off the main thread and hands it to the callback there. A
 * cancelled task calls nothing, because AsyncTask skips onPostExecute after cancel.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata>
{
    public interface Callback
    {
        void callback(AudioItem item, TrackMetadata metadata);
    }

    /**
     * May be null; the result is then dropped.
     */
    private final Callback callback;

    protected TrackInfoTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        // The task knows only its source, not the item; the caller's callback keeps its own item.
        if (callback != null)
        {
            callback.callback(null, metadata != null ? metadata : TrackMetadata.empty());
        }
    }

    /**
     * Reads the title, artist and bitrate tags of a prepared retriever. The screen shows a result's
     * song title under the item's title, so only a title or artist tag makes a result; a file with
     * neither gets the empty metadata, and with it no stream section.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever)
    {
        String title = trim(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        String artist = trim(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        if (title.length() == 0 && artist.length() == 0)
        {
            return TrackMetadata.empty();
        }
        // Artist "Foo" and title "Bar" give "Foo - Bar". When only one tag is set, that tag is
        // used alone.
        String song = (artist.length() > 0 && title.length() > 0) ? artist + " - " + title : artist + title;
        int bitrate = 0;
        // A missing or non-numeric tag makes parseInt throw, so the bitrate stays 0. A tag of
        // "128000" gives 128.
        try
        {
            // The retriever reports bit/s; TrackMetadata carries kbit/s, as the stream statistics do.
            bitrate = Integer.parseInt(trim(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE))) / 1000;
        }
        catch (NumberFormatException e)
        {
            // no bitrate tag
        }
        // Constructor order is currentListeners, streamStatus, peak, max, unique, bitrate, song,
        // so every stream statistic is 0 here.
        return new TrackMetadata(0, 0, 0, 0, 0, bitrate, song);
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            // Swallowing errors here keeps a release in a finally block from replacing the task's
            // result with an exception.
            retriever.release();
        }
        catch (IOException | RuntimeException e)
        {
            // nothing left to free
        }
    }

    private static String trim(String s)
    {
        // Turns a missing tag (null) into an empty string, so callers can check length without a
        // null test.
        return s == null ? "" : s.trim();
    }
}
