/*
 * Routes a URL lookup's answer to the activity. Metadata goes to showTrackInfo together with the
 * item the lookup was started for; an error only records the returned HTML, and only for some
 * codes.
 */
package com.syribex.lmajared7;

/**
 * Callback for one track's URL lookup, tied to the activity and the item it was started for.
 */
final class Audio513432_UrlInfoCallback implements UrlInfoTask.Callback
{
    final Audio513432 audio;
    final AudioItem item;

    Audio513432_UrlInfoCallback(Audio513432 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata)
    {
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML; any other code leaves lastBadHtml as
        // it was.
        if (errorCode == -3 || errorCode == -1)
            audio.lastBadHtml = html;

    }
}
