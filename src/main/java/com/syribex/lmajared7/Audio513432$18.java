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
        Audio513432.access$5300(audio);
        // Here access$5500 runs before the fields are filled, while the callback in $17 runs it
        // after access$5100.
        Audio513432.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio513432.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
