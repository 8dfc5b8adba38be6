/*
 * Runnable posted to an Audio20969 screen when track info cannot be obtained. Its only state is
 * that screen.
 */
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
        // Dialog 3 closes first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
