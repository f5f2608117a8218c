/*
 * Runnable that opens the track info dialog for an item using only its own title and description,
 * leaving artist, album, year and shoutcast blank.
 */
package com.syribex.lmajared7;

final class Audio513432_PlainTrackInfo implements Runnable
{

    final Audio513432 audio;
    final AudioItem item;

    Audio513432_PlainTrackInfo(Audio513432 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // The status dialog is taken down first so it is not left showing under the info dialog.
        audio.removeDialog(Audio513432.DIALOG_STATUS);
        audio.currentTask = null;
        // Here pendingItem is cleared before the fields are filled, while
        // Audio513432_TrackDetailsCallback clears it after resetting the scroll position.
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The new dialog starts scrolled to the top, not where a previous one was left.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio513432.DIALOG_TRACK_INFO);
    }
}
