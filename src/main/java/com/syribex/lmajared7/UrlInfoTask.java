/*
 * Holds only the Callback interface; the private constructor prevents instances.
 */
package com.syribex.lmajared7;

/**
 * A lookup of a track's URL; only its callback is used here.
 */
public final class UrlInfoTask
{
    private UrlInfoTask()
    {
    }

    public interface Callback
    {
        void onTrackMetadata(TrackMetadata trackMetadata);

        void onError(String html, int errorCode);
    }
}
