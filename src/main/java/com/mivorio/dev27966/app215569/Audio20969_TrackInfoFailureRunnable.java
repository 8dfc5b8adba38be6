package com.mivorio.dev27966.app215569;

import android.widget.Toast;

final class Audio20969_TrackInfoFailureRunnable
    implements Runnable
{

    final Audio20969 audio;

    Audio20969_TrackInfoFailureRunnable(Audio20969 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 closes first; a duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
