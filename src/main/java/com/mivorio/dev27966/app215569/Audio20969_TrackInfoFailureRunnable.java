package com.mivorio.dev27966.app215569;

import android.widget.Toast;

final class Audio20969_TrackInfoFailureRunnable
    implements Runnable
{

    final Audio20969 this$0;

    Audio20969_TrackInfoFailureRunnable(Audio20969 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 closes first; a duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
