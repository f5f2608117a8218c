package com.syribex.lmajared7;

import android.widget.Toast;

final class Audio513432$19 implements Runnable {
	final Audio513432 audio;

    Audio513432$19(Audio513432 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
