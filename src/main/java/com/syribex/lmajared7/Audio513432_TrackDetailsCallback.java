/*
 * Handles the result of a track-details lookup for one item. It closes the status dialog, copies
 * the item's title and description and the result's artist, album and year into the activity's
 * track info fields, then shows DIALOG_TRACK_INFO.
 */
package com.syribex.lmajared7;

final class Audio513432_TrackDetailsCallback implements TrackDetailsCallback {
	final Audio513432 audio;
    final AudioItem item;

    Audio513432_TrackDetailsCallback(Audio513432 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackDetails track)
    {
        // The status dialog is closed before the track info dialog opens, so both are never shown
        // together.
        audio.removeDialog(Audio513432.DIALOG_STATUS);
        // The activity holds no running task once this result has arrived.
        audio.currentTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with blank artist, album and year rather than
        // nulls.
        if (track == null)
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        } else
        {
            audio.trackInfoArtist = track.artist;
            audio.trackInfoAlbum = track.album;
            audio.trackInfoYear = track.year;
        }
        // This field is always cleared here, whatever the lookup returned.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Each new info dialog starts at the top, not where the last one was scrolled.
        audio.trackInfoScrollY = 0;
        // Set before showDialog so the flag is already true when the track info dialog is built.
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(Audio513432.DIALOG_TRACK_INFO);
    }

}
