/*
 * Runnable for a failed track info lookup: it closes the status dialog and shows a long toast,
 * leaving currentTask and pendingItem untouched.
 */
package com.syribex.lmajared7;

import android.widget.Toast;

final class Audio513432_TrackInfoError implements Runnable {
	final Audio513432 audio;

    Audio513432_TrackInfoError(Audio513432 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio513432.DIALOG_STATUS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
