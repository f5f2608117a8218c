package com.syribex.lmajared7;

final class Audio513432$17 implements TrackDetailsCallback {
	final Audio513432 audio;
    final AudioItem item;

    Audio513432$17(Audio513432 audio, AudioItem audioitem)
    {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onResult(TrackDetails track)
    {
        // Dialog 3 is closed before dialog 2 opens, so both are never shown together.
        audio.removeDialog(3);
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
        audio.trackInfoScrollY = 0;
        // Set before showDialog so the flag is already true when dialog 2 is built.
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }

}
