package com.syribex.lmajared7;

final class Audio513432$18 implements Runnable
{

    final Audio513432 audio;
    final AudioItem item;

    Audio513432$18(Audio513432 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.currentTask = null;
        // Here pendingItem is cleared before the fields are filled, while the callback in $17
        // clears it after resetting the scroll position.
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
